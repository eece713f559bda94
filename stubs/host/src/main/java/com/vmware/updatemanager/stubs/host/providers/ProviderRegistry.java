// Plain stand-in for the web client host's data service extension point: the providers a plugin registers.
package com.vmware.updatemanager.stubs.host.providers;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.ModelMetadata;
import com.vmware.vise.data.ParameterSpec;
import com.vmware.vise.data.PropertySpec;
import com.vmware.vise.data.mutation.MutationProvider;
import com.vmware.vise.data.query.CompositeConstraint;
import com.vmware.vise.data.query.DataProviderAdapter;
import com.vmware.vise.data.query.DataServiceExtensionRegistry;
import com.vmware.vise.data.query.PropertyProviderAdapter;
import com.vmware.vise.data.query.PropertyProviderBean;
import com.vmware.vise.data.query.PropertyRequestSpec;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.QuerySpec;
import com.vmware.vise.data.query.RequestSpec;
import com.vmware.vise.data.query.ResultItem;
import com.vmware.vise.data.query.ResultSet;
import com.vmware.vise.data.query.TypeInfo;
import com.vmware.vise.data.query.type;
import com.vmware.vise.data.uri.DefaultUriSchemeUtil;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiFunction;

/**
 * Holds what plugins registered and calls it: property adapters by type and property
 * (registerDataAdapter), property-provider beans by the @type/@ModelMetadata of their get&lt;Property&gt;
 * methods (the property's parameter goes in as the second argument), data providers by their @type,
 * and mutation providers by operation, target and spec class.
 */
public final class ProviderRegistry implements DataServiceExtensionRegistry {

   private final Map<String, PropertyProviderAdapter> adapters = new ConcurrentHashMap<>();
   private final Map<String, DataProviderAdapter> dataProviders = new ConcurrentHashMap<>();
   private final List<Object> beans = new CopyOnWriteArrayList<>();
   /** Turns a value as received (e.g. parsed JSON) into the given parameter type. */
   private final BiFunction<Object, Type, Object> converter;

   public ProviderRegistry(BiFunction<Object, Type, Object> converter) {
      this.converter = converter;
   }

   @Override
   public void registerDataAdapter(PropertyProviderAdapter adapter, TypeInfo[] types) {
      for (TypeInfo info : types) {
         for (String property : info.properties) {
            adapters.put(info.type + "/" + property, adapter);
         }
      }
   }

   /** Registers a plugin bean under each provider interface it implements. */
   public void register(Object bean) {
      if (bean instanceof PropertyProviderBean || bean instanceof MutationProvider) {
         beans.add(bean);
      }
      type types = bean.getClass().getAnnotation(type.class);
      if (bean instanceof DataProviderAdapter && types != null) {
         for (String t : types.value().split(",")) {
            dataProviders.put(t.trim(), (DataProviderAdapter) bean);
         }
      }
   }

   /** The type of an object reference: a uri's type or a managed object reference's type. */
   public static String typeOf(Object object) {
      return object instanceof URI ? DefaultUriSchemeUtil.getType((URI) object)
            : ((ManagedObjectReference) object).getType();
   }

   /** Whether a registered provider answers the property for objects of the type. */
   public boolean serves(String type, String property) {
      return adapters.containsKey(type + "/" + property) || findGetter(type, property) != null;
   }

   /** Whether a registered data provider answers queries for the type. */
   public boolean servesData(String type) {
      return dataProviders.containsKey(type);
   }

   /**
    * The values of the spec's properties for the objects (all of the spec's type), each from the
    * provider registered for it; properties no provider serves are left out.
    */
   public List<PropertyValue> getProperties(Object[] objects, PropertySpec spec) throws Exception {
      List<PropertyValue> values = new ArrayList<>();
      for (String property : spec.propertyNames) {
         PropertyProviderAdapter adapter = adapters.get(spec.type + "/" + property);
         if (adapter != null) {
            values.addAll(fromAdapter(adapter, objects, spec.type, property));
            continue;
         }
         Getter getter = findGetter(spec.type, property);
         if (getter == null) {
            continue;
         }
         for (Object object : objects) {
            PropertyValue value = new PropertyValue();
            value.resourceObject = object;
            value.propertyName = property;
            value.value = invoke(getter.method, getter.bean, getter.method.getParameterCount() == 1
                  ? new Object[] { object } : new Object[] { object, parameterOf(spec, property) });
            values.add(value);
         }
      }
      return values;
   }

   /**
    * Answers each query from the data provider of its target type, then adds the requested
    * properties of the objects found.
    */
   public ResultSet getData(QuerySpec query) throws Exception {
      RequestSpec request = new RequestSpec();
      request.querySpec = new QuerySpec[] { query };
      ResultSet result = dataProviders.get(targetType(query)).getData(request).resultSet[0];
      for (ResultItem item : result.items == null ? new ResultItem[0] : result.items) {
         List<PropertyValue> values = new ArrayList<>();
         for (PropertySpec spec : query.resourceSpec.propertySpecs == null ? new PropertySpec[0]
               : query.resourceSpec.propertySpecs) {
            values.addAll(getProperties(new Object[] { item.resourceObject }, spec));
         }
         item.properties = values.toArray(new PropertyValue[0]);
      }
      return result;
   }

   public static String targetType(QuerySpec query) {
      return query.resourceSpec.constraint instanceof CompositeConstraint
            ? ((CompositeConstraint) query.resourceSpec.constraint).nestedConstraints[0].targetType
            : query.resourceSpec.constraint.targetType;
   }

   /**
    * Runs the mutation provider method named by the operation (apply, add, remove, validate,
    * ...OnMultiEntity, applyDeferred) whose spec parameter is of the named class: the target (none
    * for add), the spec, then any further arguments.
    */
   public Object mutate(String operation, Object target, String specType, Object spec, Object... more)
         throws Exception {
      int specIndex = target == null ? 0 : 1;
      int count = specIndex + 1 + more.length;
      for (Object bean : beans) {
         for (Method method : bean.getClass().getMethods()) {
            Class<?>[] params = method.getParameterTypes();
            if (bean instanceof MutationProvider && method.getName().equals(operation)
                  && params.length == count && names(params[specIndex], specType)
                  && (target == null || params[0].isArray() == target.getClass().isArray())) {
               List<Object> args = new ArrayList<>(Arrays.asList(more));
               args.add(0, spec);
               if (target != null) {
                  args.add(0, target);
               }
               return invoke(method, bean, args.toArray());
            }
         }
      }
      throw new IllegalArgumentException("No mutation provider for " + operation + " of " + specType);
   }

   private static boolean names(Class<?> type, String name) {
      return type.getName().equals(name) || type.getCanonicalName().equals(name)
            || type.getSimpleName().equals(name);
   }

   private List<PropertyValue> fromAdapter(PropertyProviderAdapter adapter, Object[] objects,
         String type, String property) throws Exception {
      PropertySpec spec = new PropertySpec();
      spec.type = type;
      spec.propertyNames = new String[] { property };
      PropertyRequestSpec request = new PropertyRequestSpec();
      request.objects = objects;
      request.properties = new PropertySpec[] { spec };
      ResultSet result = adapter.getProperties(request);
      if (result != null && result.error != null) {
         throw result.error;
      }
      List<PropertyValue> values = new ArrayList<>();
      for (ResultItem item : result == null || result.items == null ? new ResultItem[0] : result.items) {
         for (PropertyValue value : item.properties == null ? new PropertyValue[0] : item.properties) {
            if (value != null) {
               values.add(value);
            }
         }
      }
      return values;
   }

   private record Getter(Object bean, Method method) {
   }

   /** The bean and its method answering the property for the type; null if none. */
   private Getter findGetter(String type, String property) {
      String name = "get" + Character.toUpperCase(property.charAt(0)) + property.substring(1);
      for (Object bean : beans) {
         for (Method method : bean.getClass().getMethods()) {
            ModelMetadata model = method.getAnnotation(ModelMetadata.class);
            type types = method.getAnnotation(type.class);
            boolean match = model != null ? model.property().equals(property)
                  && Arrays.asList(model.type()).contains(type)
                  : types != null && method.getName().equals(name)
                  && Arrays.stream(types.value().split(",")).anyMatch(t -> t.trim().equals(type));
            if (match && bean instanceof PropertyProviderBean && method.getParameterCount() >= 1) {
               return new Getter(bean, method);
            }
         }
      }
      return null;
   }

   private Object invoke(Method method, Object bean, Object[] args) throws Exception {
      Type[] types = method.getGenericParameterTypes();
      for (int i = 0; i < args.length; i++) {
         if (args[i] != null && !method.getParameterTypes()[i].isInstance(args[i])) {
            args[i] = converter.apply(args[i], types[i]);
         }
      }
      try {
         return method.invoke(bean, args);
      } catch (InvocationTargetException e) {
         throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
      }
   }

   private static Object parameterOf(PropertySpec spec, String property) {
      for (ParameterSpec parameter : spec.parameters == null ? new ParameterSpec[0] : spec.parameters) {
         if (property.equals(parameter.propertyName)) {
            return parameter.parameter;
         }
      }
      return null;
   }
}
