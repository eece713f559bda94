// Plain stand-in for the web client host's query executor: property and relation queries over its data service.
package com.vmware.updatemanager.stubs.host.providers;

import com.vmware.vise.data.Constraint;
import com.vmware.vise.data.PropertySpec;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.data.query.ObjectIdentityConstraint;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.QuerySpec;
import com.vmware.vise.data.query.RelationalConstraint;
import com.vmware.vise.data.query.RequestSpec;
import com.vmware.vise.data.query.ResourceSpec;
import com.vmware.vise.data.query.ResultItem;
import com.vmware.vise.data.query.ResultSet;
import com.vmware.vise.data.query.util.QueryExecutor;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks the data service one query per object (none for no objects); a query that fails throws its error.
 */
public final class DataServiceQueryExecutor implements QueryExecutor {

   private final DataService dataService;

   public DataServiceQueryExecutor(DataService dataService) {
      this.dataService = dataService;
   }

   @Override
   public PropertyValue[] getProperties(Object[] objects, String[] properties) throws Exception {
      List<PropertyValue> values = new ArrayList<>();
      for (Object object : objects == null ? new Object[0] : objects) {
         ObjectIdentityConstraint identity = new ObjectIdentityConstraint();
         identity.target = object;
         identity.targetType = ProviderRegistry.typeOf(object);
         values.addAll(query(identity, properties));
      }
      return values.toArray(new PropertyValue[0]);
   }

   @Override
   public PropertyValue[] getProperties(Object object, String[] properties) throws Exception {
      return getProperties(new Object[] { object }, properties);
   }

   @Override
   public PropertyValue[] getProperty(Object[] objects, String property) throws Exception {
      return getProperties(objects, new String[] { property });
   }

   @Override
   public Object getProperty(Object object, String property) throws Exception {
      PropertyValue[] values = getProperties(object, new String[] { property });
      return values.length == 0 ? null : values[0].value;
   }

   @Override
   public PropertyValue[] getPropertyForRelatedObjects(Object object, String relation, String targetType,
         String property) throws Exception {
      return getPropertiesForRelatedObjects(object, relation, targetType, new String[] { property });
   }

   @Override
   public PropertyValue[] getPropertiesForRelatedObjects(Object object, String relation, String targetType,
         String[] properties) throws Exception {
      ObjectIdentityConstraint identity = new ObjectIdentityConstraint();
      identity.target = object;
      identity.targetType = ProviderRegistry.typeOf(object);
      RelationalConstraint related = new RelationalConstraint();
      related.relation = relation;
      related.constraintOnRelatedObject = identity;
      // The related type by its name, or by its class's name.
      related.targetType = targetType.substring(targetType.lastIndexOf('.') + 1);
      return query(related, properties).toArray(new PropertyValue[0]);
   }

   @Override
   public ResultSet getData(QuerySpec querySpec) throws Exception {
      RequestSpec request = new RequestSpec();
      request.querySpec = new QuerySpec[] { querySpec };
      ResultSet result = dataService.getData(request).resultSet[0];
      if (result.error != null) {
         throw result.error;
      }
      return result;
   }

   private List<PropertyValue> query(Constraint constraint, String[] properties) throws Exception {
      PropertySpec spec = new PropertySpec();
      spec.type = constraint.targetType;
      spec.propertyNames = properties;
      QuerySpec query = new QuerySpec();
      query.resourceSpec = new ResourceSpec();
      query.resourceSpec.constraint = constraint;
      query.resourceSpec.propertySpecs = new PropertySpec[] { spec };
      List<PropertyValue> values = new ArrayList<>();
      for (ResultItem item : getData(query).items) {
         values.addAll(List.of(item.properties));
      }
      return values;
   }
}
