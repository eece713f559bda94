// Plain stand-in for the integrity server: in memory, seeded from integrity.json, reached through LocalClient.
package com.vmware.updatemanager.stubs.host;

import com.vmware.vim.binding.integrity.ConfigSpec;
import com.vmware.vim.binding.integrity.IntegrityDescription;
import com.vmware.vim.binding.integrity.NewUpdateConfigSpec;
import com.vmware.vim.binding.integrity.NotificationInfo;
import com.vmware.vim.binding.integrity.PatchRecallDetailInfo;
import com.vmware.vim.binding.integrity.SoftwareUpdate;
import com.vmware.vim.binding.integrity.SoftwareUpdateDetail;
import com.vmware.vim.binding.integrity.SoftwareUpdateInfo;
import com.vmware.vim.binding.integrity.UpdateManager;
import com.vmware.vim.binding.integrity.UpgradeProductManager;
import com.vmware.vim.binding.integrity.UpgradeReleaseManager;
import com.vmware.vim.binding.integrity.UserSession;
import com.vmware.vim.binding.integrity.VcIntegrity;
import com.vmware.vim.binding.integrity.VcIntegrityContent;
import com.vmware.vim.binding.integrity.VumElementDescription;
import com.vmware.vim.binding.integrity.fault.NoSignatureSiteConnection;
import com.vmware.vim.binding.vim.fault.InvalidLogin;
import com.vmware.vim.binding.vim.fault.NotFound;
import com.vmware.vim.binding.vim.scheduler.ScheduledTaskInfo;
import com.vmware.vim.binding.vim.scheduler.ScheduledTaskSpec;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.MethodFault;
import com.vmware.vim.binding.vmodl.fault.SecurityError;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.http.Part;

/**
 * Its root object and managers; the software updates and the updates each host has installed;
 * the notifications of the update source and the recalls they announce; its HTTP upload port.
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
      /** Host id to the keys of the updates staged on it (not seeded). */
      public Map<String, int[]> staged = new ConcurrentHashMap<>();
      public List<UpgradeReleaseManager.UpgradeRelease> releases;
      public IntegrityDescription description;
      public VumElementDescription[] bundleTypes;
      public VumElementDescription[] installationImpacts;
      public List<NotificationInfo> notifications;
      /** Notification key to the updates it recalls and the updates that fix them. */
      public Map<Integer, PatchRecallDetailInfo> recalls;
      public NewUpdateConfigSpec notificationConfig;
      public List<UpgradeProductManager.UpgradeProduct> products;
      /** What the update source offers: updates to download, notifications and recalls to check. */
      public Seed depot;
      /** The virtual appliances, their upgrades and EULAs. */
      public VirtualAppliances.Seed appliances;
   }

   private final Inventory inventory;
   private final Seed seed;
   private final Set<String> sessions = ConcurrentHashMap.newKeySet();
   private final Map<String, Object> managers = new HashMap<>();
   /** The files uploaded through the HTTP port, by their id (the content's digest). */
   private final Map<String, byte[]> uploads = new ConcurrentHashMap<>();
   /** Baselines, baseline groups and their attachments. */
   final Baselines baselines;
   /** Its tasks; its scans and the compliance they record. */
   final Tasks tasks;
   final Scans scans;
   /** Staging, remediation and its precheck. */
   final Remediation remediation;
   /** Update search, the update source's downloads and notifications, imported updates. */
   final Patches patches;
   /** Its configuration, options and download sources. */
   final Settings settings;

   IntegrityServer(Inventory inventory) throws IOException {
      this.inventory = inventory;
      try (InputStream in = IntegrityServer.class.getResourceAsStream("/integrity.json")) {
         seed = Inventory.mapper().readValue(in, Seed.class);
      }
      managers.put("VcIntegrity", new Root());
      managers.put("SessionManager", new Sessions());
      managers.put("UpdateManager", new Updates());
      baselines = new Baselines(inventory, seed);
      managers.put("BaselineManager", baselines.manager);
      managers.put("BaselineGroupManager", baselines.groupManager);
      UpgradeReleases releases = new UpgradeReleases(seed, baselines);
      managers.put("UpgradeReleaseManager", releases);
      managers.put("UpgradeProductManager", releases.products);
      tasks = new Tasks(inventory);
      patches = new Patches(seed, tasks);
      managers.put("FileUploadManager", new FileUploads(uploads, seed, patches, releases, tasks));
      scans = new Scans(inventory, seed, baselines, tasks);
      baselines.scans = scans;
      managers.put("ComplianceStatusManager", scans.new Compliance());
      remediation = new Remediation(inventory, seed, baselines, scans, tasks);
      managers.put("VUMTaskManager", tasks.new TaskManager());
      managers.put("ScheduledTaskManager", new ScheduledTasks());
      settings = new Settings(inventory, seed);
      managers.put("OptionManager", settings.optionManager);
      VirtualAppliances appliances = new VirtualAppliances(seed.appliances);
      managers.put("VirtApplianceManager", appliances);
      scans.appliances = appliances;
      managers.put("EulaManager", appliances.eulas);
   }

   @Override
   public Object find(ManagedObjectReference ref) {
      Object manager = managers.get(ref.getType());
      return manager != null ? manager : scans.collector(ref);
   }

   @Override
   public void authorize(LocalClient client, Object target) {
      // Only whether the caller's session is logged in is checked here; the update manager server
      // also checks the user's privileges for each operation.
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
         content.taskManager = manager("VUMTaskManager");
         content.scheduledTaskManager = manager("ScheduledTaskManager");
         content.baselineManager = manager("BaselineManager");
         content.baselineGroupManager = manager("BaselineGroupManager");
         content.upgradeReleaseManager = manager("UpgradeReleaseManager");
         content.upgradeProductManager = manager("UpgradeProductManager");
         content.fileUploadManager = manager("FileUploadManager");
         content.optionManager = manager("OptionManager");
         content.virtApplianceManager = manager("VirtApplianceManager");
         content.eulaManager = manager("EulaManager");
         return content;
      }

      public IntegrityDescription getDescription() {
         return Inventory.copy(seed.description);
      }

      public NewUpdateConfigSpec getNewNotificationConfig() {
         return settings.getNewNotificationConfig();
      }

      // The settings (Settings.java).
      public ConfigSpec getConfig() { return settings.getConfig(); }
      public void setConfig(ConfigSpec config) { settings.setConfig(config); }
      public NewUpdateConfigSpec getNewUpdateConfig() { return settings.getNewUpdateConfig(); }
      public void setNewUpdateConfig(NewUpdateConfigSpec config) { settings.setNewUpdateConfig(config); }
      public void setNewNotificationConfig(NewUpdateConfigSpec config) { settings.setNewNotificationConfig(config); }
      public String[] retrieveHostIPAddresses() { return settings.retrieveHostIPAddresses(); }
      public VcIntegrity.InternetConnectionResult[] testInternetConnection(String proxyUrl, String[] urls) {
         return settings.testInternetConnection(proxyUrl, urls);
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
      public ManagedObjectReference scan(ManagedObjectReference[] entities, UpdateManager.ScanSpec spec) {
         return scans.scan(entities, spec);
      }

      // Staging, remediation and its precheck (Remediation.java).
      public ManagedObjectReference stage(ManagedObjectReference[] entities, ManagedObjectReference[] leafEntities, UpdateManager.StageSpec spec) {
         return remediation.stage(entities, leafEntities, spec);
      }

      public ManagedObjectReference remediate(ManagedObjectReference[] entities, ManagedObjectReference[] leafEntities, UpdateManager.RemediationSpec spec) {
         return remediation.remediate(entities, leafEntities, spec);
      }

      public ManagedObjectReference remediatePrecheck(ManagedObjectReference[] entities) {
         return remediation.precheck(entities);
      }

      public UpdateManager.PrecheckResultsSummary getRemediatePrecheckSummary(ManagedObjectReference entity) {
         return remediation.summary(entity);
      }

      public ManagedObjectReference configureToolsUpgradeOption(ManagedObjectReference[] entities, UpdateManager.RemediationSpec spec) {
         return scans.configureToolsUpgradeOption(entities, spec);
      }

      /** The known updates among the keys. */
      public SoftwareUpdate[] getSoftwareUpdate(int[] keys) {
         return seed.updates.stream().filter(info -> Arrays.stream(keys).anyMatch(key -> key == info.key))
               .map(info -> {
                  SoftwareUpdate update = new SoftwareUpdate();
                  update.info = Inventory.copy(info);
                  update.detail = new SoftwareUpdateDetail();
                  update.detail.description = info.title;
                  return update;
               }).toArray(SoftwareUpdate[]::new);
      }

      public int[] searchUpdate(UpdateManager.SearchSpec spec) {
         return patches.search(spec);
      }

      /** Downloads through the download sources: none enabled, no site to connect to. */
      public ManagedObjectReference downloadUpdateSignatures(ManagedObjectReference entity) {
         if (Arrays.stream(settings.optionManager.getUpdateURLs()).noneMatch(url -> url.enabled)) {
            throw LocalClient.fault(new NoSignatureSiteConnection(), "No download source is enabled.");
         }
         return patches.download();
      }

      public ManagedObjectReference checkNotifications(ManagedObjectReference entity) {
         return patches.checkNotifications();
      }

      public SoftwareUpdateInfo[] getHostUpdate() {
         return Inventory.copy(seed.updates.toArray(new SoftwareUpdateInfo[0]));
      }

      public NotificationInfo[] getNotification() {
         return Inventory.copy(seed.notifications.toArray(new NotificationInfo[0]));
      }

      public VumElementDescription[] getUpdateBundleTypes() {
         return Inventory.copy(seed.bundleTypes);
      }

      public VumElementDescription[] getUpdateInstallationImpacts() {
         return Inventory.copy(seed.installationImpacts);
      }

      /**
       * The recall a notification announces, with the baselines that hold a recalled update and the
       * hosts that have one installed; null when it announces none.
       */
      public PatchRecallDetailInfo getPatchRecallDetailInfo(int notificationKey) {
         PatchRecallDetailInfo recall = seed.recalls.get(notificationKey);
         if (recall == null) {
            return null;
         }
         PatchRecallDetailInfo result = new PatchRecallDetailInfo();
         result.recalledIDs = recall.recalledIDs.clone();
         result.resolutions = Inventory.copy(recall.resolutions);
         result.affectedBaselines = baselines.manager.queryBaselinesForUpdate(recall.recalledIDs);
         result.affectedHosts = seed.installed.entrySet().stream()
               .filter(host -> Arrays.stream(host.getValue()).anyMatch(key -> Arrays.stream(recall.recalledIDs).anyMatch(id -> id == key)))
               .map(host -> inventory.ref(host.getKey())).toArray(ManagedObjectReference[]::new);
         return result;
      }
   }

   /** Its scheduled tasks are those of the inventory server. */
   final class ScheduledTasks {
      public ScheduledTaskInfo get(ManagedObjectReference task) {
         Object info = inventory.managedProperty(task, "info");
         if (info == null) {
            throw notFound(task);
         }
         return (ScheduledTaskInfo) info;
      }

      public ManagedObjectReference create(ManagedObjectReference object, ScheduledTaskSpec spec) {
         // The object argument is not used here, whereas a scheduled task manager creates the task
         // on that object.
         return tasks.schedule(spec);
      }

      public void reconfigure(ManagedObjectReference task, ScheduledTaskSpec spec) {
         tasks.reschedule(task, spec);
      }
   }

   /**
    * The HTTP upload port: POST login (username, sessionid: a session key of the inventory server)
    * opens an HTTP session; POST upload (in that session) stores the file (the multipart parts with
    * a file name or named file-data, or the body) under the digest of its content. Answers the XML status responses.
    */
   final class UploadPort extends HttpServlet {
      @Override
      protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
         int status;
         String fileId = "";
         try {
            if ("/login".equals(request.getPathInfo())) {
               String user = inventory.sessionUser(request.getParameter("sessionid"));
               status = user == null || !user.equals(request.getParameter("username")) ? 1003 : 1001;
               if (status == 1001) {
                  request.getSession(true).setAttribute("user", user);
               }
            } else {
               HttpSession session = request.getSession(false);
               if (session == null || session.getAttribute("user") == null) {
                  status = 1010;
               } else {
                  ByteArrayOutputStream content = new ByteArrayOutputStream();
                  if (String.valueOf(request.getContentType()).startsWith("multipart/")) {
                     for (Part part : request.getParts()) {
                        if (part.getSubmittedFileName() != null || "file-data".equals(part.getName())) {
                           part.getInputStream().transferTo(content);
                        }
                     }
                  } else {
                     request.getInputStream().transferTo(content);
                  }
                  byte[] file = content.toByteArray();
                  fileId = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(file));
                  status = uploads.putIfAbsent(fileId, file) == null ? 1001 : 1002;
               }
            }
         } catch (Exception e) {
            status = 1013;
         }
         response.setContentType("text/xml");
         response.getOutputStream().write(("<?xml version=\"1.0\" ?><response><statusCode>" + status
               + "</statusCode><file-id>" + fileId + "</file-id></response>").getBytes(StandardCharsets.UTF_8));
      }
   }
}
