package com.vmware.vum.client.dataservice;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.Constraint;
import com.vmware.vise.data.ParameterSpec;
import com.vmware.vise.data.PropertySpec;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.data.query.ObjectIdentityConstraint;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.QuerySpec;
import com.vmware.vise.data.query.RelationalConstraint;
import com.vmware.vise.data.query.RequestSpec;
import com.vmware.vise.data.query.ResourceSpec;
import com.vmware.vise.data.query.Response;
import com.vmware.vise.data.query.ResultItem;
import com.vmware.vise.data.query.ResultSet;

import java.util.ArrayList;
import java.util.List;

/**
 * Static helpers that ask the web client host's data service for object properties. The program
 * hands the data service in once, through the constructor. A query whose result carries an error
 * throws IllegalStateException.
 */
public final class QueryUtil {

   private static volatile DataService dataService;

   /**
    * Lets the program declare this class as a bean that receives the data service.
    */
   public QueryUtil(DataService dataService) {
      QueryUtil.dataService = dataService;
   }

   /**
    * Value of one property of an object, or null when the object has no such value.
    */
   public static Object getProperty(Object object, String property) {
      return getProperty(object, property, null);
   }

   /**
    * Value of one property of an object; a non-null parameter goes along with the property
    * request. Null when the object has no such value.
    */
   public static Object getProperty(Object object, String property, Object parameter) {
      PropertySpec propertySpec = createPropertySpec(new String[] { property });
      if (parameter != null) {
         ParameterSpec parameterSpec = new ParameterSpec();
         parameterSpec.propertyName = property;
         parameterSpec.parameter = parameter;
         propertySpec.parameters = new ParameterSpec[] { parameterSpec };
      }
      QuerySpec querySpec = buildQuerySpec(createObjectIdentityConstraint(object), propertySpec);
      for (PropertyValue value : getPropertyValues(getDataMultiSpec(new QuerySpec[] { querySpec }))) {
         if (property.equals(value.propertyName)) {
            return value.value;
         }
      }
      return null;
   }

   public static DataServiceResponse getProperties(Object object, String[] properties) {
      return getProperties(new Object[] { object }, properties);
   }

   /**
    * The given properties of each object, one query per object in a single request.
    */
   public static DataServiceResponse getProperties(Object[] objects, String[] properties) {
      QuerySpec[] querySpecs = new QuerySpec[objects.length];
      for (int i = 0; i < objects.length; i++) {
         querySpecs[i] = buildQuerySpec(createObjectIdentityConstraint(objects[i]), properties);
      }
      PropertyValue[] values = objects.length == 0 ? new PropertyValue[0]
            : getPropertyValues(getDataMultiSpec(querySpecs));
      return new DataServiceResponse(values, properties);
   }

   public static DataServiceResponse getPropertyForRelatedObjects(Object object, String relation,
         String targetType, String property) {
      return getPropertiesForRelatedObjects(object, relation, targetType, new String[] { property });
   }

   /**
    * The given properties of the objects of targetType that the relation property of the object
    * points at.
    */
   public static DataServiceResponse getPropertiesForRelatedObjects(Object object, String relation,
         String targetType, String[] properties) {
      RelationalConstraint constraint = createRelationalConstraint(relation,
            createObjectIdentityConstraint(object), true, targetType);
      QuerySpec querySpec = buildQuerySpec(constraint, properties);
      return new DataServiceResponse(
            getPropertyValues(getDataMultiSpec(new QuerySpec[] { querySpec })), properties);
   }

   public static ObjectIdentityConstraint createObjectIdentityConstraint(Object object) {
      ObjectIdentityConstraint constraint = new ObjectIdentityConstraint();
      constraint.target = object;
      if (object instanceof ManagedObjectReference) {
         constraint.targetType = ((ManagedObjectReference) object).getType();
      }
      return constraint;
   }

   public static RelationalConstraint createRelationalConstraint(String relation,
         Constraint constraintOnRelatedObject, boolean hasInverseRelation, String targetType) {
      RelationalConstraint constraint = new RelationalConstraint();
      constraint.relation = relation;
      constraint.constraintOnRelatedObject = constraintOnRelatedObject;
      constraint.hasInverseRelation = hasInverseRelation;
      constraint.targetType = targetType;
      return constraint;
   }

   public static QuerySpec buildQuerySpec(Constraint constraint, String[] properties) {
      return buildQuerySpec(constraint, createPropertySpec(properties));
   }

   /**
    * Runs the queries in one request and returns one result set per query, in order.
    */
   public static ResultSet[] getDataMultiSpec(QuerySpec[] querySpecs) {
      RequestSpec requestSpec = new RequestSpec();
      requestSpec.querySpec = querySpecs;
      Response response = dataService.getData(requestSpec);
      for (ResultSet resultSet : response.resultSet) {
         if (resultSet.error != null) {
            throw new IllegalStateException(resultSet.error.getMessage(), resultSet.error);
         }
      }
      return response.resultSet;
   }

   private static QuerySpec buildQuerySpec(Constraint constraint, PropertySpec propertySpec) {
      propertySpec.type = constraint.targetType;
      ResourceSpec resourceSpec = new ResourceSpec();
      resourceSpec.constraint = constraint;
      resourceSpec.propertySpecs = new PropertySpec[] { propertySpec };
      QuerySpec querySpec = new QuerySpec();
      querySpec.resourceSpec = resourceSpec;
      return querySpec;
   }

   private static PropertySpec createPropertySpec(String[] properties) {
      PropertySpec propertySpec = new PropertySpec();
      propertySpec.propertyNames = properties;
      return propertySpec;
   }

   private static PropertyValue[] getPropertyValues(ResultSet[] resultSets) {
      List<PropertyValue> values = new ArrayList<>();
      for (ResultSet resultSet : resultSets) {
         if (resultSet.items == null) {
            continue;
         }
         for (ResultItem item : resultSet.items) {
            if (item.properties == null) {
               continue;
            }
            for (PropertyValue value : item.properties) {
               if (value.resourceObject == null) {
                  value.resourceObject = item.resourceObject;
               }
               values.add(value);
            }
         }
      }
      return values.toArray(new PropertyValue[values.size()]);
   }
}
