// Plain stand-in for what the web client host supplies behind its SDK's static helpers (ServiceLoader providers).
package com.vmware.updatemanager.stubs.host;

import com.vmware.vim.binding.vim.ServiceInstance;
import com.vmware.vim.binding.vim.ServiceInstanceContent;
import com.vmware.vim.binding.vim.scheduler.ScheduledTaskSpec;
import com.vmware.vim.binding.vim.scheduler.TaskScheduler;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vise.usersession.ServerInfo;
import com.vmware.vise.usersession.UserSession;
import com.vmware.vise.util.session.SessionUtil;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vise.vim.commons.extensions.LinkedVcGroupRegistry;
import com.vmware.vise.vim.commons.vcservice.LinkedVcGroup;
import com.vmware.vise.vim.commons.vcservice.VcService;
import com.vmware.vsphere.client.common.util.SchedulingUtil;

import java.net.URI;
import java.util.Map;

import javax.servlet.http.HttpSession;

/**
 * The linked inventory servers (the one stand-in inventory server), the HTTP session of the current
 * client, the root and special folders of the inventory, and scheduled task specs for the inventory server.
 */
public final class HostSdk implements LinkedVcGroupRegistry, SessionUtil.Host, ManagedObjectUtil.Host, SchedulingUtil.Host {

   @Override
   public LinkedVcGroup[] getLinkedVcGroups() {
      VcService service = Host.current().vcService;
      return new LinkedVcGroup[] { () -> new VcService[] { service } };
   }

   @Override
   public HttpSession getHttpSession() {
      return Host.HTTP_SESSION.get();
   }

   @Override
   public ManagedObjectReference getRootFolder(String serverGuid) {
      Inventory inventory = Host.current().inventory;
      return inventory.seed.guid.equals(serverGuid) ? inventory.ref(inventory.rootFolder()) : null;
   }

   @Override
   public boolean isRootFolder(ManagedObjectReference ref) {
      return ref.equals(getRootFolder(ref.getServerGuid()));
   }

   @Override
   public boolean isDatacenterFolder(ManagedObjectReference ref) {
      return "Folder".equals(ref.getType()) && Host.current().inventory.datacenterFolderName(ref) == null;
   }

   @Override
   public boolean isHostFolder(ManagedObjectReference ref) {
      return "Folder".equals(ref.getType()) && "host".equals(Host.current().inventory.datacenterFolderName(ref));
   }

   @Override
   public boolean isVmFolder(ManagedObjectReference ref) {
      return "Folder".equals(ref.getType()) && "vm".equals(Host.current().inventory.datacenterFolderName(ref));
   }

   /**
    * The inventory server's spec of a scheduled task the user set up. Its recurrence (a scheduler
    * of the host's model, or as JSON its fields with "type" naming the kind, e.g. DailyScheduler)
    * becomes the inventory server's scheduler of that kind (a plain one from runAt where it has none).
    */
   @Override
   @SuppressWarnings("unchecked")
   public ScheduledTaskSpec newVcScheduledTaskSpec(com.vmware.vise.core.model.scheduling.ScheduledTaskSpec spec) {
      ScheduledTaskSpec result = new ScheduledTaskSpec();
      result.name = spec.name;
      result.description = spec.description;
      result.enabled = !Boolean.FALSE.equals(spec.enabled);
      result.notification = spec.notification;
      if (spec.recurrence != null) {
         Map<String, Object> fields = Inventory.mapper().convertValue(spec.recurrence, Map.class);
         String kind = String.valueOf(fields.getOrDefault("type", spec.recurrence.getClass().getSimpleName()));
         fields.putIfAbsent("activeTime", fields.get("runAt"));
         Class<?> type = TaskScheduler.class;
         try {
            type = kind.endsWith("Scheduler") ? Class.forName(TaskScheduler.class.getPackageName() + "."
                  + kind.replace("Scheduler", "TaskScheduler")) : type;
         } catch (ClassNotFoundException e) {
            // A kind the inventory server has no scheduler for runs once, at its active time.
         }
         result.scheduler = (TaskScheduler) Inventory.mapper().convertValue(fields, type);
      }
      return result;
   }

   /** The host's connection to the inventory server, in the signed-in user's session. */
   static final class InventoryService implements VcService, VcService.ConnectionInfo {
      private final ServerInfo server;
      private final UserSession user;
      private final Client client;

      InventoryService(UserSession user) {
         this.user = user;
         server = user.serversInfo[0];
         client = Client.Factory.createClient(URI.create(server.serviceUrl), null, null);
         client.getBinding().setSession(client.getBinding().createSession(server.sessionCookie));
      }

      @Override
      public String getServiceGuid() {
         return server.serviceGuid;
      }

      @Override
      public String getServiceUrl() {
         return server.serviceUrl;
      }

      @Override
      public ConnectionInfo getConnectionInfo() {
         return this;
      }

      @Override
      public ServiceInstance getServiceInstance() {
         return client.createStub(ServiceInstance.class, "ServiceInstance");
      }

      @Override
      public ServiceInstanceContent getServiceInstanceContent() {
         ServiceInstanceContent content = new ServiceInstanceContent();
         content.extensionManager = new ManagedObjectReference("ExtensionManager", "ExtensionManager", server.serviceGuid);
         content.scheduledTaskManager = new ManagedObjectReference("ScheduledTaskManager", "ScheduledTaskManager",
               server.serviceGuid);
         return content;
      }

      @Override
      @SuppressWarnings("unchecked")
      public ManagedObject getManagedObject(ManagedObjectReference ref) {
         return client.createStub((Class<ManagedObject>) ManagedObjectUtil.getType(ref), ref);
      }

      @Override
      public com.vmware.vim.binding.vim.UserSession getUserSession() {
         com.vmware.vim.binding.vim.UserSession session = new com.vmware.vim.binding.vim.UserSession();
         session.key = server.sessionKey;
         session.userName = user.userName;
         session.locale = user.locale;
         return session;
      }

      @Override
      public Boolean getConnectionState() {
         return true;
      }

      @Override
      public String getSessionCookie() {
         return server.sessionCookie;
      }
   }
}
