// Plain stand-in for the web client host's data service: answers queries about inventory objects.
package com.vmware.updatemanager.stubs.host;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.Constraint;
import com.vmware.vise.data.PropertySpec;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.data.query.ObjectIdentityConstraint;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.QuerySpec;
import com.vmware.vise.data.query.RelationalConstraint;
import com.vmware.vise.data.query.RequestSpec;
import com.vmware.vise.data.query.Response;
import com.vmware.vise.data.query.ResultItem;
import com.vmware.vise.data.query.ResultSet;

import java.util.ArrayList;
import java.util.List;

/**
 * Selects objects by identity or by a relation (a property of the related objects that names
 * them, e.g. a cluster's "host"), and returns the requested properties the inventory has for
 * them; property paths may use '/' or '.'. A query that fails carries its error in its result set.
 */
final class HostDataService implements DataService {

   private final Inventory inventory;

   HostDataService(Inventory inventory) {
      this.inventory = inventory;
   }

   @Override
   public Response getData(RequestSpec request) {
      Response response = new Response();
      response.resultSet = new ResultSet[request.querySpec.length];
      for (int i = 0; i < request.querySpec.length; i++) {
         response.resultSet[i] = query(request.querySpec[i]);
      }
      return response;
   }

   private ResultSet query(QuerySpec query) {
      ResultSet result = new ResultSet();
      result.queryName = query.name;
      try {
         List<ResultItem> items = new ArrayList<>();
         for (ManagedObjectReference ref : select(query.resourceSpec.constraint)) {
            items.add(item(ref, query.resourceSpec.propertySpecs));
         }
         result.items = items.toArray(new ResultItem[0]);
         result.totalMatchedObjectCount = items.size();
      } catch (RuntimeException e) {
         result.error = e;
      }
      return result;
   }

   private List<ManagedObjectReference> select(Constraint constraint) {
      List<ManagedObjectReference> selected = new ArrayList<>();
      if (constraint instanceof ObjectIdentityConstraint) {
         Object target = ((ObjectIdentityConstraint) constraint).target;
         inventory.entity(target);
         selected.add((ManagedObjectReference) target);
      } else if (constraint instanceof RelationalConstraint) {
         RelationalConstraint relational = (RelationalConstraint) constraint;
         for (ManagedObjectReference related : select(relational.constraintOnRelatedObject)) {
            Object value = inventory.property(related, relational.relation);
            for (Object ref : value instanceof Object[] ? (Object[]) value : new Object[] { value }) {
               if (ref instanceof ManagedObjectReference && (relational.targetType == null
                     || relational.targetType.equals(((ManagedObjectReference) ref).getType()))) {
                  selected.add((ManagedObjectReference) ref);
               }
            }
         }
      } else {
         throw new IllegalArgumentException("Unsupported constraint: " + constraint);
      }
      return selected;
   }

   private ResultItem item(ManagedObjectReference ref, PropertySpec[] propertySpecs) {
      ResultItem item = new ResultItem();
      item.resourceObject = ref;
      List<PropertyValue> values = new ArrayList<>();
      for (PropertySpec spec : propertySpecs) {
         if (spec.type != null && !spec.type.equals(ref.getType())) {
            continue;
         }
         for (String name : spec.propertyNames) {
            Object value = inventory.property(ref, name.replace('/', '.'));
            if (value != null) {
               PropertyValue propertyValue = new PropertyValue();
               propertyValue.resourceObject = ref;
               propertyValue.propertyName = name;
               propertyValue.value = value;
               values.add(propertyValue);
            }
         }
      }
      item.properties = values.toArray(new PropertyValue[0]);
      return item;
   }
}
