// Plain stand-in for the integrity server: in memory, seeded from integrity.json, reached through LocalClient.
package com.vmware.updatemanager.stubs.host;

import com.vmware.vim.binding.integrity.ComplianceStatusManager;
import com.vmware.vim.binding.integrity.PlatformInfo;
import com.vmware.vim.binding.integrity.SoftwareUpdate;
import com.vmware.vim.binding.integrity.SoftwareUpdateInfo;
import com.vmware.vim.binding.integrity.UserSession;
import com.vmware.vim.binding.integrity.VcIntegrityContent;
import com.vmware.vim.binding.vim.fault.InvalidLogin;
import com.vmware.vim.binding.vim.fault.NotFound;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.MethodFault;
import com.vmware.vim.binding.vmodl.fault.SecurityError;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Its root object and managers; the software updates and the updates each host has installed.
 * Login takes a session key of the inventory server for its user and refuses any other; the
 * managers other than the root and the session manager need a logged-in client.
 */
final class IntegrityServer implements LocalClient.Server {

   /** The seed file's content. */
   public static final class Seed {
      public String apiVersion;
      public List<SoftwareUpdateInfo> updates;
      /** Host id to the keys of its installed updates. */
      public Map<String, int[]> installed;
   }

   private final Inventory inventory;
   private final Seed seed;
   private final Set<String> sessions = ConcurrentHashMap.newKeySet();
   private final Map<String, Object> managers = new HashMap<>();

   IntegrityServer(Inventory inventory) throws IOException {
      this.inventory = inventory;
      try (InputStream in = IntegrityServer.class.getResourceAsStream("/integrity.json")) {
         seed = Inventory.mapper().readValue(in, Seed.class);
      }
      managers.put("VcIntegrity", new Root());
      managers.put("SessionManager", new Sessions());
      managers.put("UpdateManager", new Updates());
      managers.put("ComplianceStatusManager", new Compliance());
   }

   @Override
   public Object find(ManagedObjectReference ref) {
      return managers.get(ref.getType());
   }

   @Override
   public void authorize(LocalClient client, Object target) {
      if (!(target instanceof Root || target instanceof Sessions)
            && (client.session == null || !sessions.contains(client.session))) {
         throw LocalClient.fault(new SecurityError(), "The session is not authenticated.");
      }
   }

   private static ManagedObjectReference manager(String type) {
      return new ManagedObjectReference(type, type);
   }

   private static MethodFault notFound(Object what) {
      return LocalClient.fault(new NotFound(), "Not found: " + what);
   }

   /** The root object: the references of the managers and the API version. */
   final class Root {
      public VcIntegrityContent retrieveVcIntegrityContent() {
         VcIntegrityContent content = new VcIntegrityContent();
         content.apiVersion = seed.apiVersion;
         content.sessionManager = manager("SessionManager");
         content.updateManager = manager("UpdateManager");
         content.complianceStatusManager = manager("ComplianceStatusManager");
         return content;
      }
   }

   final class Sessions {
      public UserSession login(String userName, String sessionKey, String locale) {
         String user = inventory.sessionUser(sessionKey);
         if (user == null || !user.equals(userName)) {
            throw LocalClient.fault(new InvalidLogin(), "Unknown session of the inventory server.");
         }
         UserSession session = new UserSession();
         session.key = UUID.randomUUID().toString();
         session.userName = userName;
         sessions.add(session.key);
         LocalClient.caller().session = session.key;
         return session;
      }

      public void logout() {
         LocalClient client = LocalClient.caller();
         if (client.session != null) {
            sessions.remove(client.session);
         }
         client.session = null;
      }

      public boolean sessionIsActive(String sessionKey) {
         return sessionKey != null && sessions.contains(sessionKey);
      }
   }

   final class Updates {
      /** The known updates among the keys. */
      public SoftwareUpdate[] getSoftwareUpdate(int[] keys) {
         return seed.updates.stream().filter(info -> Arrays.stream(keys).anyMatch(key -> key == info.key))
               .map(info -> {
                  SoftwareUpdate update = new SoftwareUpdate();
                  update.info = info;
                  return update;
               }).toArray(SoftwareUpdate[]::new);
      }
   }

   final class Compliance {
      /**
       * For a host: the updates it has installed and those for its version it misses.
       */
      public ComplianceStatusManager.BaselineUpdateStatus[] queryUpdateStatus(ManagedObjectReference entity,
            int[] baselineKeys) {
         if (!"HostSystem".equals(entity.getType())) {
            throw notFound(entity);
         }
         String version = (String) inventory.property(entity, "config.product.version");
         int[] installed = seed.installed.getOrDefault(entity.getValue(), new int[0]);
         ComplianceStatusManager.UpdateCompliantStatus status = new ComplianceStatusManager.UpdateCompliantStatus();
         status.key = entity;
         status.installedUpdate = installed.clone();
         status.missingUpdate = seed.updates.stream()
               .filter(info -> Arrays.stream(installed).noneMatch(key -> key == info.key))
               .filter(info -> info.os != null && Arrays.stream(info.os).map(PlatformInfo::getVersion).anyMatch(version::equals))
               .mapToInt(SoftwareUpdateInfo::getKey).toArray();
         ComplianceStatusManager.BaselineUpdateStatus result = new ComplianceStatusManager.BaselineUpdateStatus();
         result.updateStatus = new ComplianceStatusManager.UpdateCompliantStatus[] { status };
         return new ComplianceStatusManager.BaselineUpdateStatus[] { result };
      }
   }
}
