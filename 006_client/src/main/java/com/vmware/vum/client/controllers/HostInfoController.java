/*
 * Answers GET requests about a single host, returning its general info or its installed software
 * list, both obtained from the hostInfoService bean.
 */
package com.vmware.vum.client.controllers;

import com.vmware.vum.client.exceptions.UpdateManagerException;
import com.vmware.vum.client.host.HostInfoService;
import com.vmware.vum.client.host.dto.HostInfoModel;
import com.vmware.vum.client.patches.dto.PatchModel;

import java.util.List;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Class-level mapping sets the /hosts prefix and GET for every handler, so the method mappings
 * below add only the remaining path.
 */
@Controller
@RequestMapping(value = { "/hosts" }, method = RequestMethod.GET)
public class HostInfoController {

   private HostInfoService service;

   // The qualifier selects the bean named hostInfoService when more than one HostInfoService
   // exists.
   public HostInfoController(@Qualifier("hostInfoService") HostInfoService hostService) {
      this.service = hostService;
   }

   // Resolves to GET /hosts/{contextObjectUri}; this handler declares no checked exception, unlike
   // the installed software one.
   @RequestMapping(value = { "/{contextObjectUri}" })
   public @ResponseBody
   HostInfoModel getHostInfo(@PathVariable("contextObjectUri") String contextObjectUri) {
      return service.getHostInfo(contextObjectUri);
   }

   @RequestMapping(value = { "/{contextObjectUri}/installedSoftware" })
   public @ResponseBody
   List<PatchModel> getInstalledSoftware(@PathVariable("contextObjectUri") String contextObjectUri)
         throws UpdateManagerException {
      return service.getInstalledSoftware(contextObjectUri);
   }
}
