// Plain stand-in for the web client host: the services it hands to the plugins it runs.
package com.vmware.updatemanager.stubs.host;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;
import com.vmware.updatemanager.stubs.host.providers.DataServiceQueryExecutor;
import com.vmware.updatemanager.stubs.host.providers.ProviderRegistry;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.client.http.HttpConfiguration;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.data.query.DataServiceExtensionRegistry;
import com.vmware.vise.data.query.ObjectReferenceService;
import com.vmware.vise.data.query.util.QueryExecutor;
import com.vmware.vise.security.ClientSessionEndListener;
import com.vmware.vise.security.UserSessionListener;
import com.vmware.vise.usersession.ServerInfo;
import com.vmware.vise.usersession.UserSession;
import com.vmware.vise.usersession.UserSessionService;
import com.vmware.vise.util.feature.FeatureStateService;
import com.vmware.vise.vim.commons.vcservice.VcService;
import com.vmware.vise.vim.commons.vmomi.SharedHttpConfigPool;
import com.vmware.vise.vim.tasks.TaskMonitor;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionEvent;

/**
 * One signed-in user whose session names the inventory server; uids for object references; the
 * data service; the listeners told when the client session ends. The plugins' Spring XML takes
 * these through the static factory methods (as a real host hands in its services).
 */
public final class Host {

   private static volatile Host current;

   final Inventory inventory;
   private final UserSession session = new UserSession();
   private final DataService dataService;
   private final List<ClientSessionEndListener> sessionEndListeners = new CopyOnWriteArrayList<>();
   private final List<UserSessionListener> userSessionListeners = new CopyOnWriteArrayList<>();
   /** What the data-service plugin registered with the data service. */
   final ProviderRegistry providers = new ProviderRegistry((value, type) -> JSON.convertValue(value, JSON.constructType(type)));
   /** The inventory server as the host's connection to it. */
   final VcService vcService;
   /** The HTTP session of the client whose request (or session end) the current thread serves. */
   static final ThreadLocal<HttpSession> HTTP_SESSION = new ThreadLocal<>();
   /** JSON of the data service: object references as uids, failures as their messages. */
   static final ObjectMapper JSON = new ObjectMapper().disable(SerializationFeature.FAIL_ON_EMPTY_BEANS)
         .addMixIn(com.vmware.vise.core.model.scheduling.ScheduledTaskSpec.class, ScheduleRecurrence.class)
         .registerModule(new SimpleModule()
               .addSerializer(new StdSerializer<>(ManagedObjectReference.class) {
                  @Override
                  public void serialize(ManagedObjectReference ref, JsonGenerator out, SerializerProvider provider)
                        throws IOException {
                     out.writeString(new Uids().getUid(ref));
                  }
               })
               .addSerializer(new StdSerializer<>(Throwable.class) {
                  @Override
                  public void serialize(Throwable error, JsonGenerator out, SerializerProvider provider)
                        throws IOException {
                     out.writeString(error.getMessage() != null ? error.getMessage() : error.getClass().getSimpleName());
                  }
               })
               .addDeserializer(ManagedObjectReference.class, new JsonDeserializer<>() {
                  @Override
                  public ManagedObjectReference deserialize(JsonParser in, DeserializationContext context)
                        throws IOException {
                     return (ManagedObjectReference) new Uids().getReference(in.getValueAsString());
                  }
               }));

   /** Signs the inventory's user in and makes this the host the factory methods serve. */
   Host(Inventory inventory) {
      this.inventory = inventory;
      String[] keyAndCookie = inventory.login(inventory.seed.user);
      ServerInfo server = new ServerInfo();
      server.name = inventory.seed.name;
      server.serviceGuid = inventory.seed.guid;
      server.serviceUrl = inventory.seed.url;
      server.version = inventory.seed.version;
      server.sessionKey = keyAndCookie[0];
      server.sessionCookie = keyAndCookie[1];
      session.userName = inventory.seed.user;
      session.clientId = UUID.randomUUID().toString();
      session.locale = "en_US";
      session.serversInfo = new ServerInfo[] { server };
      dataService = new HostDataService(inventory, providers);
      vcService = new HostSdk.InventoryService(session);
      current = this;
   }

   /** Ends the client session: tells the listeners, then signs the user out. */
   void endSession() {
      for (ClientSessionEndListener listener : sessionEndListeners) {
         listener.sessionEnded(session.clientId);
      }
      inventory.logout(session.serversInfo[0].sessionKey);
   }

   public static UserSessionService userSessionService() {
      return () -> current.session;
   }

   public static ObjectReferenceService objectReferenceService() {
      return new Uids();
   }

   public static DataService dataService() {
      return current.dataService;
   }

   public static void addSessionEndListener(ClientSessionEndListener listener) {
      current.sessionEndListeners.add(listener);
   }

   static Host current() {
      return current;
   }

   public static DataServiceExtensionRegistry dataServiceExtensionRegistry() {
      return current.providers;
   }

   public static QueryExecutor queryExecutor() {
      return new DataServiceQueryExecutor(current.dataService);
   }

   /** A feature is on when the system property feature.&lt;name&gt; is true. */
   public static FeatureStateService featureStateService() {
      return feature -> Boolean.getBoolean("feature." + feature.name());
   }

   /** The stand-in servers' tasks end as they start: a task's info is final at once. */
   public static TaskMonitor taskMonitor() {
      return task -> (com.vmware.vim.binding.vim.TaskInfo) current.inventory.property(task, "info");
   }

   /** The in-memory client runtime takes no HTTP settings: each configuration ignores them. */
   public static SharedHttpConfigPool sharedHttpConfigPool() {
      return new SharedHttpConfigPool() {
         @Override
         public HttpConfiguration getHttpConfig(String key, KeyStore trustStore, String serverThumbprint) {
            return (HttpConfiguration) Proxy.newProxyInstance(HttpConfiguration.class.getClassLoader(),
                  new Class<?>[] { HttpConfiguration.class }, (proxy, method, args) -> null);
         }

         @Override
         public void releaseHttpConfig(String key) {
         }
      };
   }

   /** Registers the data, property and mutation providers of a plugin with the data service. */
   public static void registerProviders(List<Object> providers) {
      providers.forEach(current.providers::register);
   }

   public static void addUserSessionListener(UserSessionListener listener) {
      current.userSessionListeners.add(listener);
   }

   /** Tells the user session listeners that a client's HTTP session ended. */
   void httpSessionEnded(HttpSessionEvent event) throws Exception {
      HTTP_SESSION.set(event.getSession());
      try {
         for (UserSessionListener listener : userSessionListeners) {
            listener.sessionEnded(event);
         }
      } finally {
         HTTP_SESSION.remove();
      }
   }

   /** Uids of the form urn:vmomi:type:value:serverGuid. */
   private static final class Uids implements ObjectReferenceService {
      private static final String PREFIX = "urn:vmomi:";

      @Override
      public String getUid(Object reference) {
         ManagedObjectReference ref = (ManagedObjectReference) reference;
         return PREFIX + ref.getType() + ":" + ref.getValue() + ":" + ref.getServerGuid();
      }

      @Override
      public Object getReference(String uid) {
         String[] parts = uid.startsWith(PREFIX) ? uid.substring(PREFIX.length()).split(":", -1) : new String[0];
         if (parts.length != 3) {
            throw new IllegalArgumentException("Not an object uid: " + uid);
         }
         return new ManagedObjectReference(parts[0], parts[1], parts[2]);
      }

      @Override
      public Object getReference(String uid, boolean decoded) {
         return getReference(decoded ? uid : URLDecoder.decode(uid, StandardCharsets.UTF_8));
      }
   }
}
