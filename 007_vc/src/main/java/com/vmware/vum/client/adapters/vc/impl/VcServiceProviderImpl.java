/*
 * Builds VumVcService wrappers over vCenter services known to the current session. getAllServices
 * walks every linked vCenter group in the session registry and keys a fresh wrapper by each
 * service's GUID, while getVcService and getService look up a single service by id through
 * VimSessionUtil.
 */
package com.vmware.vum.client.adapters.vc.impl;

import com.vmware.vise.vim.commons.VimSessionUtil;
import com.vmware.vise.vim.commons.extensions.LinkedVcGroupRegistry;
import com.vmware.vise.vim.commons.vcservice.LinkedVcGroup;
import com.vmware.vise.vim.commons.vcservice.VcService;
import com.vmware.vum.client.adapters.vc.VcServiceProvider;
import com.vmware.vum.client.adapters.vc.VumVcService;

import java.util.HashMap;
import java.util.Map;

public class VcServiceProviderImpl implements VcServiceProvider {


   /**
    * {@inheritDoc}
    */
   @Override
   public Map<String, VumVcService> getAllServices() {
      // Each call builds new wrappers, so a scheduled task manager cached by one wrapper is not
      // shared with the wrappers from later calls. A GUID listed in more than one group keeps the
      // wrapper from the last group visited.
      final LinkedVcGroupRegistry registry = VimSessionUtil
            .getLinkedVcGroupRegistry();
      final LinkedVcGroup[] linkedVcGroups = registry.getLinkedVcGroups();
      final Map<String, VumVcService> vcServices
            = new HashMap<String, VumVcService>();
      VcService[] vcServiceArr = null;
      for (int i=0; i<linkedVcGroups.length; i++) {
         final LinkedVcGroup linkedVcGroup = linkedVcGroups[i];
         vcServiceArr = linkedVcGroup.getVcServices();
         for (VcService vcService : vcServiceArr) {
            VumVcService vumService = new VumVcService(vcService);
            vcServices.put(vcService.getServiceGuid(), vumService);
         }
      }
      return vcServices;
   }


   @Override
   public VcService getVcService(String vcServiceId) {
      return VimSessionUtil.getService(vcServiceId);
   }

   @Override
   public VumVcService getService(String vcServiceId) {
      // A null or empty id returns null without a lookup; any other id is wrapped even when the
      // lookup returns null, and isVumExtensionRegistered then answers false.
      if ((vcServiceId == null) || vcServiceId.isEmpty()) {
        return null;
      }

      VcService vcService = VimSessionUtil.getService(vcServiceId);
      return new VumVcService(vcService);
   }
}
