// Stand-in for the web client host SDK type, members the project calls only.
package com.vmware.vise.vim.commons;

import com.vmware.vise.vim.commons.extensions.LinkedVcGroupRegistry;
import com.vmware.vise.vim.commons.vcservice.LinkedVcGroup;
import com.vmware.vise.vim.commons.vcservice.VcService;

import java.util.ServiceLoader;

/**
 * The inventory servers of the current session.
 */
public class VimSessionUtil {
   /**
    * The registry the web client host supplies (a ServiceLoader provider of that interface).
    */
   public static LinkedVcGroupRegistry getLinkedVcGroupRegistry() {
      for (LinkedVcGroupRegistry registry : ServiceLoader.load(LinkedVcGroupRegistry.class)) {
         return registry;
      }
      throw new IllegalStateException("Not supplied by the web client host.");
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
