/*
 * Wraps one vCenter service connection, passing session, connection-state, GUID, URL and
 * service-instance queries straight through to the wrapped VcService. It also resolves managed
 * objects from references in the service instance content: the scheduled task manager, which is
 * looked up once and cached in a field, individual scheduled tasks, and the extension manager,
 * which is used to find the Update Manager extension by its fixed key. The found extension then
 * supplies the URL and thumbprint of its SOAP server entry.
 */
package com.vmware.vum.client.adapters.vc;

import com.vmware.vim.binding.vim.Extension;
import com.vmware.vim.binding.vim.ExtensionManager;
import com.vmware.vim.binding.vim.ServiceInstance;
import com.vmware.vim.binding.vim.ServiceInstanceContent;
import com.vmware.vim.binding.vim.UserSession;
import com.vmware.vim.binding.vim.scheduler.ScheduledTask;
import com.vmware.vim.binding.vim.scheduler.ScheduledTaskManager;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.vim.commons.vcservice.VcService;

import java.util.Calendar;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class VumVcService {

   private static final Log _logger = LogFactory.getLog(VumVcService.class);

   private final VcService theService;
   /**
    * Stays null until the first call to getScheduledTaskManager, which fills it; later calls on
    * this wrapper reuse it.
    */
   private ScheduledTaskManager vcScheduledTaskManager;

   private static final String UPDATE_MANAGER_EXTENSION_ID
         = "com.vmware.vcIntegrity";

   public VumVcService(VcService vcService) {
      theService = vcService;
   }

   /**
    * Answers false without any lookup when no service is wrapped; otherwise it is true only when
    * getVumExtension returns an extension, so a failed lookup, which that method logs and turns
    * into null, also reads as false.
    */
   public boolean isVumExtensionRegistered() {
      if (theService == null) {
         return false;
      }
      Extension vumExtension = getVumExtension();
      return (vumExtension != null ? true : false);
   }

   public UserSession getUserSession() {
      return theService.getConnectionInfo().getUserSession();
   }

   public Boolean getConnectionState() {
      return theService.getConnectionInfo().getConnectionState();
   }

   public String getServiceGuid() {
      return theService.getServiceGuid();
   }

   public ServiceInstance getServiceInstance() {
      return theService.getServiceInstance();
   }

   public ServiceInstanceContent getServiceInstanceContent() {
      return theService.getServiceInstanceContent();
   }

   public String getServiceUrl() {
      return theService.getServiceUrl();
   }

   public String getSessionCookie() {
      return theService.getConnectionInfo().getSessionCookie();
   }

   public Calendar getCurrentTime() {
      return theService.getServiceInstance().currentTime();
   }

   //Get/Create a cached VC ScheduledTaskManager.
   public ScheduledTaskManager getScheduledTaskManager() {

      // The manager reference is read from the service instance content only when nothing is
      // cached yet; if resolution gives null, the next call tries again.
      if (vcScheduledTaskManager == null) {
         ManagedObjectReference schTaskMgrRef
               = theService.getServiceInstanceContent().getScheduledTaskManager();
         vcScheduledTaskManager
               = (ScheduledTaskManager) theService.getManagedObject(schTaskMgrRef);
      }

      return vcScheduledTaskManager;
   }

   //Get VC ScheduledTask
   public ScheduledTask getVcScheduleTask(ManagedObjectReference taskMoRef) {

      return (ScheduledTask) theService.getManagedObject(taskMoRef);

   }

   /**
    * Returns a two-element array with the URL at index 0 and the thumbprint at index 1, both null
    * when there is no extension or no server of SOAP type. The type match ignores case and the
    * first match wins, so for server types "HTTP", "soap" and "SOAP" the second entry is used.
    */
   public String[] getVumExtensionServerInfo() {
      String serverUrl = null;
      String serverThumbprint = null;
      Extension extension = getVumExtension();
      if (extension != null) {
         Extension.ServerInfo[] servers = extension.getServer();
         for (int i = 0; i < servers.length; ++i) {
            // search for SOAP protocol to get the required data
            if (servers[i].getType()
                  .compareToIgnoreCase("SOAP") == 0) {
               serverUrl = servers[i].getUrl();
               serverThumbprint = servers[i].getServerThumbprint();
               break;
            }
         }
      }

      return new String[] {serverUrl, serverThumbprint};
   }

   /**
    * Any exception while resolving the extension manager or searching it is logged with this
    * service's URL and swallowed, so callers get null both for a failure and for no match.
    */
   public Extension getVumExtension() {
      Extension vumExtension = null;
      try {
         ManagedObjectReference extMgrRef
               = theService.getServiceInstanceContent().getExtensionManager();
         ExtensionManager extMgr
               = (ExtensionManager) theService.getManagedObject(extMgrRef);
         vumExtension = extMgr.findExtension(UPDATE_MANAGER_EXTENSION_ID);

      } catch(Exception e) {
         _logger.error("Failed to get VUM extension for service with URL "
               + theService.getServiceUrl(), e);

      }
      return vumExtension;
   }

}
