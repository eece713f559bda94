// Stand-in for the web client host SDK type, members the project calls only.
package com.vmware.vise.vim.commons;

import com.vmware.vise.vim.commons.extensions.LinkedVcGroupRegistry;
import com.vmware.vise.vim.commons.vcservice.LinkedVcGroup;
import com.vmware.vise.vim.commons.vcservice.VcService;

/**
 * The inventory servers of the current session.
 */
public class VimSessionUtil {
   public static LinkedVcGroupRegistry getLinkedVcGroupRegistry() {
      throw new UnsupportedOperationException("Supplied by the web client host.");
   }

   /**
    * The service with the given guid among the linked groups, or null.
    */
   public static VcService getService(String serviceGuid) {
      for (LinkedVcGroup group : getLinkedVcGroupRegistry().getLinkedVcGroups()) {
         for (VcService service : group.getVcServices()) {
            if (service.getServiceGuid().equals(serviceGuid)) {
               return service;
            }
         }
      }
      return null;
   }
}
