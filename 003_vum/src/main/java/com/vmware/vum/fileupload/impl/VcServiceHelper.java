package com.vmware.vum.fileupload.impl;

import com.vmware.vim.binding.vim.Extension;
import com.vmware.vim.binding.vim.ExtensionManager;
import com.vmware.vim.binding.vim.ServiceInstanceContent;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.vim.commons.VimSessionUtil;
import com.vmware.vise.vim.commons.extensions.LinkedVcGroupRegistry;
import com.vmware.vise.vim.commons.vcservice.LinkedVcGroup;
import com.vmware.vise.vim.commons.vcservice.VcService;

/**
 * Helper methods for looking up VC Services and the VUM file upload server.
 */
public final class VcServiceHelper {

   /**
    * Key of the extension searched for in the vCenter extension manager. Its HTTP server entry
    * supplies the upload URL and thumbprint.
    */
   private static final String UPDATE_MANAGER_EXTENSION_ID = "com.vmware.vcIntegrity";

   // hide constructor, object is not needed
   private VcServiceHelper() {
   }

   /**
    * This method is to request a Service which is running
    * under a specified VC Service Guid.
    *
    * @param vcServerGuid Guid of the Virtual Center to look for Service
    * @return Instance of the VC Service running in the specified 
    *  Virtual Center if the Service is found. <code>null</code>
    *  otherwise.
    *
    */
   public static VcService getVcService(final String vcServerGuid) {

      // Get the linked VC group registry to get all the linked groups
      final LinkedVcGroupRegistry registry = VimSessionUtil
            .getLinkedVcGroupRegistry();

      final LinkedVcGroup[] linkedVcGroups = registry.getLinkedVcGroups();
      // Loop through all the linked groups to find the VC Services
      // with the given guid
      for (final LinkedVcGroup linkedVcGroup : linkedVcGroups) {
         final VcService[] vcServices = linkedVcGroup.getVcServices();
         // Find the VC Service matching the given guid.
         for (final VcService vcService : vcServices) {
            // The first matching service wins. Groups and services are scanned in the order the
            // registry and group return them, so if a GUID appears twice, which one comes back
            // depends on that order.
            if (vcService.getServiceGuid().equals(vcServerGuid)) {
               // Found the Service running on the specified server 
               return vcService;
            }
         }
      }

      // no VC Service with the specified guid was found
      return null;
   }

   /**
    * Look up the VUM server entry in the extension manager of the
    * ServiceContent
    * Go through list of valid extensions and find one whose id matches vum
    * @param vcService VcService whose VUM file upload server we want
    * 
    * @return VumServerFileUploadExtensionInfo null if nothing was found
    *          VumServerFileUploadExtensionInfo populated with vum server info
    */
   public static VumServerFileUploadExtensionInfo getVumExtensionFileUploadInfo(
         final VcService vcService) {
      // Stays null unless an HTTP server entry of the extension is found.
      VumServerFileUploadExtensionInfo fileUploadInfo = null;

      // Get the serviceContent from the VC Service
      final ServiceInstanceContent serviceContent = vcService
            .getServiceInstanceContent();
      // Get the extension manager moref from Service Content
      final ManagedObjectReference extMgrRef = serviceContent
            .getExtensionManager();

      // Get the extension manager entity
      final ExtensionManager extMgr = (ExtensionManager) vcService
            .getManagedObject(extMgrRef);

      // find the extension being searched for; vum server
      final Extension extension = extMgr.findExtension(UPDATE_MANAGER_EXTENSION_ID);

      // A null extension means it is not registered, and the method then returns null.
      if (extension != null) {
         final Extension.ServerInfo[] servers = extension.getServer();
         // Only the first entry whose type equals "HTTP", ignoring letter case, is used. A type of
         // "HTTPS" does not match and is skipped.
         for (int i = 0; i < servers.length; i++) {
            // Found a server of http type
            if (servers[i].getType().compareToIgnoreCase("HTTP") == 0) {
               fileUploadInfo = new VumServerFileUploadExtensionInfo();
               fileUploadInfo.url = servers[i].getUrl();
               fileUploadInfo.serverThumbprint = servers[i]
                     .getServerThumbprint();

               return fileUploadInfo;
            }
         }
      }
      // return null if no HTTP server of the vum extension was found
      return fileUploadInfo;
   }

}
