// Plain stand-in for what the web client host supplies behind its SDK's static helpers (ServiceLoader providers).
package com.vmware.updatemanager.stubs.host;

import com.vmware.vim.binding.vim.ServiceInstance;
import com.vmware.vim.binding.vim.ServiceInstanceContent;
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

import java.net.URI;

import javax.servlet.http.HttpSession;

/**
 * The linked inventory servers (the one stand-in inventory server), the HTTP session of the current
 * client, and the root and special folders of the inventory.
 */
public final class HostSdk implements LinkedVcGroupRegistry, SessionUtil.Host, ManagedObjectUtil.Host {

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

   /** The host's connection to the inventory server, in the signed-in user's session. */
   static final class InventoryService implements VcService, VcService.ConnectionInfo {
      private final ServerInfo server;
      private final UserSession user;
      private final Client client;

      InventoryService(Inventory inventory, UserSession user) {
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
