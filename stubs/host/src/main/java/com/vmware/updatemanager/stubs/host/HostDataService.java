// Plain stand-in for the web client host's data service: answers queries about inventory objects.
package com.vmware.updatemanager.stubs.host;

import com.vmware.updatemanager.stubs.host.providers.ProviderRegistry;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.Constraint;
import com.vmware.vise.data.PropertySpec;
import com.vmware.vise.data.query.CompositeConstraint;
import com.vmware.vise.data.query.Conjoiner;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.data.query.ObjectIdentityConstraint;
import com.vmware.vise.data.query.PropertyConstraint;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.QuerySpec;
import com.vmware.vise.data.query.RelationalConstraint;
import com.vmware.vise.data.query.RequestSpec;
import com.vmware.vise.data.query.Response;
import com.vmware.vise.data.query.ResultItem;
import com.vmware.vise.data.query.ResultSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Selects objects by identity, by a relation (a property of the related objects that names
 * them, e.g. a cluster's "host"), by one of these and property values (AND), or by any of several (OR), and returns the requested properties the inventory has for
 * them; property paths may use '/' or '.'. Types and properties that a plugin's providers serve
 * (e.g. vum:VcIntegrity) go to them. A query that fails carries its error in its result set.
 */
final class HostDataService implements DataService {

   private final Inventory inventory;
   private final ProviderRegistry providers;

   HostDataService(Inventory inventory, ProviderRegistry providers) {
      this.inventory = inventory;
      this.providers = providers;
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
      try {
         if (ProviderRegistry.targetType(query) != null && providers.servesData(ProviderRegistry.targetType(query))) {
            result = providers.getData(query);
         } else {
            List<ResultItem> items = new ArrayList<>();
            for (Object ref : select(query.resourceSpec.constraint)) {
               items.add(item(ref, query.resourceSpec.propertySpecs));
            }
            result.items = items.toArray(new ResultItem[0]);
            // The result spec of the query (its offset and maximum result count) is not read here:
            // every selected object is returned and counted, whereas the vSphere data service
            // pages the items by it.
            result.totalMatchedObjectCount = items.size();
         }
      } catch (Exception e) {
         result.error = e;
      }
      result.queryName = query.name;
      return result;
   }

   private List<Object> select(Constraint constraint) {
      List<Object> selected = new ArrayList<>();
      if (constraint instanceof ObjectIdentityConstraint) {
         Object target = ((ObjectIdentityConstraint) constraint).target;
         if (target instanceof ManagedObjectReference) {
            inventory.entity(target);
         }
         selected.add(target);
      } else if (constraint instanceof RelationalConstraint) {
         RelationalConstraint relational = (RelationalConstraint) constraint;
         for (Object related : select(relational.constraintOnRelatedObject)) {
            Object value = inventory.property(related, relational.relation);
            for (Object ref : value instanceof Object[] ? (Object[]) value : new Object[] { value }) {
               if (ref instanceof ManagedObjectReference && (relational.targetType == null
                     || relational.targetType.equals(((ManagedObjectReference) ref).getType()))) {
                  selected.add((ManagedObjectReference) ref);
               }
            }
         }
      } else if (constraint instanceof CompositeConstraint && ((CompositeConstraint) constraint).conjoiner == Conjoiner.OR) {
         for (Constraint nested : ((CompositeConstraint) constraint).nestedConstraints) {
            selected.addAll(select(nested));
         }
      } else if (constraint instanceof CompositeConstraint) {
         // The objects its first constraint selects that the property constraints after it hold for.
         Constraint[] nested = ((CompositeConstraint) constraint).nestedConstraints;
         for (Object ref : select(nested[0])) {
            // A property constraint is tested here only as equality of the string forms, whatever
            // its comparator, whereas the vSphere data service also applies the other comparators,
            // such as textual matches.
            if (Arrays.stream(nested).skip(1).allMatch(c -> c instanceof PropertyConstraint && String.valueOf(
                  ((PropertyConstraint) c).comparableValue).equals(String.valueOf(inventory.property(ref, ((PropertyConstraint) c).propertyName))))) {
               selected.add(ref);
            }
         }
      } else {
         // A property constraint standing alone ends up here and fails, whereas the vSphere data
         // service answers it by itself as a search of the objects whose property has that value.
         throw new IllegalArgumentException("Unsupported constraint: " + constraint);
      }
      return selected;
   }

   private ResultItem item(Object ref, PropertySpec[] propertySpecs) throws Exception {
      ResultItem item = new ResultItem();
      item.resourceObject = ref;
      List<PropertyValue> values = new ArrayList<>();
      String type = ProviderRegistry.typeOf(ref);
      for (PropertySpec spec : propertySpecs) {
         if (spec.type != null && !spec.type.equals(type)) {
            continue;
         }
         PropertySpec typed = new PropertySpec();
         typed.type = type;
         typed.propertyNames = spec.propertyNames;
         typed.parameters = spec.parameters;
         values.addAll(providers.getProperties(new Object[] { ref }, typed));
         for (String name : spec.propertyNames) {
            if (providers.serves(type, name) || !(ref instanceof ManagedObjectReference)) {
               continue;
            }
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
