// Plain stand-in for the web client host: the services it hands to the plugins it runs.
package com.vmware.updatemanager.stubs.host;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.data.query.ObjectReferenceService;
import com.vmware.vise.security.ClientSessionEndListener;
import com.vmware.vise.usersession.ServerInfo;
import com.vmware.vise.usersession.UserSession;
import com.vmware.vise.usersession.UserSessionService;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One signed-in user whose session names the inventory server; uids for object references; the
 * data service; the listeners told when the client session ends. The plugins' Spring XML takes
 * these through the static factory methods (as a real host hands in its services).
 */
public final class Host {

   private static volatile Host current;

   private final Inventory inventory;
   private final UserSession session = new UserSession();
   private final DataService dataService;
   private final List<ClientSessionEndListener> sessionEndListeners = new CopyOnWriteArrayList<>();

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
      dataService = new HostDataService(inventory);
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
