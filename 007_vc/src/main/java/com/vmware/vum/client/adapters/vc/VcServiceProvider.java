package com.vmware.vum.client.adapters.vc;

import com.vmware.vise.vim.commons.vcservice.VcService;

import java.util.Map;

/**
 * Serves as an abstraction on top of the linked VC service group registry.
 *
 */
public interface VcServiceProvider {

   Map<String, VumVcService> getAllServices();

   VcService getVcService(String vcServiceId);

   /**
    * Same lookup as getVcService, but the result comes back wrapped in a VumVcService.
    */
   VumVcService getService(String vcServiceId);

}
