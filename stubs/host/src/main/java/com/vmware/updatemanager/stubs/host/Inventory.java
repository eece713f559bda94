// Plain stand-in for the inventory server: an in-memory inventory seeded from inventory.json.
package com.vmware.updatemanager.stubs.host;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.vmware.vim.binding.vim.AboutInfo;
import com.vmware.vim.binding.vim.Extension;
import com.vmware.vim.binding.vim.HostSystem;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vim.action.Action;
import com.vmware.vim.binding.vim.action.CreateTaskAction;
import com.vmware.vim.binding.vim.scheduler.ScheduledTaskInfo;
import com.vmware.vim.binding.vmodl.DynamicProperty;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fault.ManagedObjectNotFound;
import com.vmware.vim.binding.vmodl.fault.SecurityError;
import com.vmware.vim.binding.vmodl.query.PropertyCollector;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Datacenters, folders, clusters, hosts and VMs with their names, parents and properties; the
 * privileges of the user (set on an object, inherited by what lies under it); the extension
 * records; the scheduled tasks; the sessions. Calls through a client need a known session cookie.
 */
final class Inventory implements LocalClient.Server {

   /** One inventory object as seeded. */
   public static final class Entity {
      public String type;
      public String id;
      public String name;
      public String parent;
      /** For a VM: the host it runs on. */
      public String host;
      public String[] privileges;
      public Map<String, Object> properties = new LinkedHashMap<>();
   }

   /** A scheduled task as seeded. */
   public static final class Task {
      public String id;
      public String name;
      public String taskTypeId;
      public Calendar prevRunTime;
      public Calendar nextRunTime;
      /** Its action when it runs a method (e.g. a scheduled scan) rather than creating a task; not seeded. */
      public transient Action action;
      /** When the task was created or its schedule last changed. */
      public Calendar lastModifiedTime = Calendar.getInstance();
   }

   /** The seed file's content. */
   public static final class Seed {
      public String guid;
      public String name;
      public String version;
      public String url;
      public String user;
      public List<Entity> entities;
      public List<Extension> extensions;
      public List<Task> scheduledTasks;
   }

   final Seed seed;
   private final Map<String, Entity> entities = new LinkedHashMap<>();
   /** Session key to user name, and session cookie to session key. */
   private final Map<String, String> sessions = new ConcurrentHashMap<>();
   private final Map<String, String> cookies = new ConcurrentHashMap<>();

   private static final ObjectMapper MAPPER = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

   static Inventory load(String base) throws IOException {
      try (InputStream in = Inventory.class.getResourceAsStream("/inventory.json")) {
         return new Inventory(mapper().readValue(in, Seed.class), base);
      }
   }

   /** The one JSON mapper of the servers' seeds and copies; shared, so nobody changes its settings. */
   static ObjectMapper mapper() {
      return MAPPER;
   }

   /** A deep copy through JSON, as a server hands back its objects rather than its own state. */
   @SuppressWarnings("unchecked")
   static <T> T copy(T value) {
      return value == null ? null : (T) MAPPER.convertValue(value, value.getClass());
   }

   private Inventory(Seed seed, String base) {
      this.seed = seed;
      seed.url = seed.url.replace("{base}", base);
      for (Extension extension : seed.extensions) {
         for (Extension.ServerInfo server : extension.server) {
            server.url = server.url.replace("{base}", base);
         }
      }
      for (Entity entity : seed.entities) {
         entities.put(entity.id, entity);
      }
   }

   /** Opens a session for the user: its key and its cookie. */
   String[] login(String userName) {
      String key = UUID.randomUUID().toString();
      String cookie = "soap_session=\"" + UUID.randomUUID() + "\"";
      sessions.put(key, userName);
      cookies.put(cookie, key);
      return new String[] { key, cookie };
   }

   void logout(String key) {
      sessions.remove(key);
      cookies.values().remove(key);
   }

   /** The user of a session key; null when no such session is open. */
   String sessionUser(String key) {
      return key == null ? null : sessions.get(key);
   }

   Extension extension(String key) {
      return seed.extensions.stream().filter(extension -> extension.key.equals(key)).findFirst().orElse(null);
   }

   ManagedObjectReference ref(String id) {
      Entity entity = entities.get(id);
      return entity == null ? null : new ManagedObjectReference(entity.type, id, seed.guid);
   }

   /** Adds an object, e.g. a task, to the inventory. */
   synchronized void add(Entity entity) {
      entities.put(entity.id, entity);
   }

   Entity entity(Object reference) {
      if (reference instanceof ManagedObjectReference) {
         ManagedObjectReference ref = (ManagedObjectReference) reference;
         Entity entity = entities.get(ref.getValue());
         if (entity != null && entity.type.equals(ref.getType()) && seed.guid.equals(ref.getServerGuid())) {
            return entity;
         }
      }
      throw LocalClient.fault(new ManagedObjectNotFound(), "No inventory object " + reference);
   }

   /**
    * A property of an inventory object: name, parent, host, vm and allVms, cluster and allClusters
    * (the hosts, VMs and clusters within it), hostName (of a VM's host), summary.config.product (a
    * host's product name and version) and isStandalone (a host outside a cluster),
    * runtime.connectionState (of a host or VM, as its type's enum), grantedPrivileges, or a seeded
    * property; null when it has none.
    */
   Object property(Object reference, String name) {
      Entity entity = entity(reference);
      switch (name) {
         case "name": return entity.name;
         case "parent": return ref(entity.parent);
         case "host": return within(entity, "HostSystem");
         case "vm": case "allVms": return within(entity, "VirtualMachine");
         case "cluster": case "allClusters": return within(entity, "ClusterComputeResource");
         case "hostName": return entity.host == null ? null : entities.get(entity.host).name;
         case "summary.config.product":
            AboutInfo product = new AboutInfo();
            product.name = (String) entity.properties.get("config.product.name");
            product.version = (String) entity.properties.get("config.product.version");
            return product.version == null ? null : product;
         case "isStandalone":
            return "HostSystem".equals(entity.type) ? !"ClusterComputeResource".equals(entities.get(entity.parent).type) : null;
         case "runtime.connectionState":
            Object state = entity.properties.get(name);
            return state == null ? null : "VirtualMachine".equals(entity.type) ? VirtualMachine.ConnectionState.valueOf(state.toString())
                  : HostSystem.ConnectionState.valueOf(state.toString());
         case "grantedPrivileges":
            for (Entity e = entity; e != null; e = entities.get(e.parent)) {
               if (e.privileges != null) {
                  return e.privileges.clone();
               }
            }
            return new String[0];
         default:
            Object value = entity.properties.get(name);
            return value instanceof List ? ((List<?>) value).toArray(new String[0]) : value;
      }
   }

   /** The id of the root folder: the object without a parent. */
   String rootFolder() {
      return entities.values().stream().filter(entity -> entity.parent == null).findFirst().orElseThrow().id;
   }

   /**
    * For a folder within a datacenter, the name of the datacenter's folder it lies in (host, vm,
    * ...); null for a folder of datacenters.
    */
   String datacenterFolderName(ManagedObjectReference folder) {
      Entity top = entity(folder);
      while (top.parent != null && "Folder".equals(entities.get(top.parent).type)) {
         top = entities.get(top.parent);
      }
      return top.parent != null && "Datacenter".equals(entities.get(top.parent).type) ? top.name : null;
   }

   /** The objects of the type that lie under the entity or run on a host under it. */
   private ManagedObjectReference[] within(Entity container, String type) {
      List<ManagedObjectReference> result = new ArrayList<>();
      for (Entity entity : entities.values()) {
         if (entity != container && entity.type.equals(type)
               && (isUnder(entity, container) || entity.host != null && isUnder(entities.get(entity.host), container))) {
            result.add(ref(entity.id));
         }
      }
      return result.toArray(new ManagedObjectReference[0]);
   }

   private boolean isUnder(Entity entity, Entity container) {
      for (Entity e = entity; e != null; e = entities.get(e.parent)) {
         if (e == container) {
            return true;
         }
      }
      return false;
   }

   @Override
   public Object find(ManagedObjectReference ref) {
      switch (ref.getType()) {
         case "ExtensionManager": return new ExtensionManager();
         case "PropertyCollector": return new Collector();
         case "ScheduledTaskManager": case "ScheduledTask": return new ScheduledTaskObjects(this, ref);
         default: return null;
      }
   }

   @Override
   public void authorize(LocalClient client, Object target) {
      if (client.session == null || sessionUser(cookies.get(client.session)) == null) {
         throw LocalClient.fault(new SecurityError(), "The session is not authenticated.");
      }
   }

   /** The scheduled tasks of the ScheduledTaskManager, or a task's info; null for other paths. */
   Object managedProperty(ManagedObjectReference ref, String path) {
      if ("ScheduledTaskManager".equals(ref.getType()) && "scheduledTask".equals(path)) {
         return seed.scheduledTasks.stream()
               .map(task -> new ManagedObjectReference("ScheduledTask", task.id, seed.guid))
               .toArray(ManagedObjectReference[]::new);
      }
      for (Task task : seed.scheduledTasks) {
         if ("ScheduledTask".equals(ref.getType()) && task.id.equals(ref.getValue()) && "info".equals(path)) {
            ScheduledTaskInfo info = new ScheduledTaskInfo();
            info.name = task.name;
            info.enabled = true;
            CreateTaskAction action = new CreateTaskAction();
            action.taskTypeId = task.taskTypeId;
            info.action = task.action != null ? task.action : action;
            info.prevRunTime = copy(task.prevRunTime);
            info.nextRunTime = copy(task.nextRunTime);
            info.lastModifiedTime = copy(task.lastModifiedTime);
            info.scheduledTask = ref;
            return info;
         }
      }
      return null;
   }

   /** The extension records. */
   final class ExtensionManager {
      public Extension findExtension(String key) {
         return copy(extension(key));
      }
   }

   /** Retrieves properties of the objects of a filter's roots and of the objects its traversals reach. */
   final class Collector {
      public PropertyCollector.RetrieveResult retrievePropertiesEx(PropertyCollector.FilterSpec[] specs,
            PropertyCollector.RetrieveOptions options) {
         List<PropertyCollector.ObjectContent> found = new ArrayList<>();
         for (PropertyCollector.FilterSpec spec : specs) {
            for (PropertyCollector.ObjectSpec objectSpec : spec.objectSet) {
               List<ManagedObjectReference> objects = new ArrayList<>(List.of(objectSpec.obj));
               for (PropertyCollector.SelectionSpec selection
                     : objectSpec.selectSet == null ? new PropertyCollector.SelectionSpec[0] : objectSpec.selectSet) {
                  Object reached = managedProperty(objectSpec.obj, ((PropertyCollector.TraversalSpec) selection).path);
                  if (reached != null) {
                     objects.addAll(List.of((ManagedObjectReference[]) reached));
                  }
               }
               for (ManagedObjectReference object : objects) {
                  for (PropertyCollector.PropertySpec propertySpec : spec.propSet) {
                     if (propertySpec.type.getName().equals(object.getType())) {
                        found.add(content(object, propertySpec.pathSet));
                     }
                  }
               }
            }
         }
         PropertyCollector.RetrieveResult result = new PropertyCollector.RetrieveResult();
         int max = options == null || options.maxObjects == null ? found.size() : Math.min(options.maxObjects, found.size());
         result.objects = found.isEmpty() ? null : found.subList(0, max).toArray(new PropertyCollector.ObjectContent[0]);
         return result;
      }

      private PropertyCollector.ObjectContent content(ManagedObjectReference object, String[] paths) {
         PropertyCollector.ObjectContent content = new PropertyCollector.ObjectContent();
         content.obj = object;
         List<DynamicProperty> properties = new ArrayList<>();
         for (String path : paths) {
            DynamicProperty property = new DynamicProperty();
            property.name = path;
            property.val = managedProperty(object, path);
            properties.add(property);
         }
         content.propSet = properties.toArray(new DynamicProperty[0]);
         return content;
      }
   }
}
