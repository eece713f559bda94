/*
 * Returns lists of VM tools and VM hardware items for a vCenter object and starts the matching
 * upgrades, each handler forwarding to VmRemediaitonService under Spring MVC. Listing uses GET on
 * a sub-path of /vcobjects/{contextObjectUri}; upgrades POST a spec to the object path itself,
 * selected by the upgradeVmTools or upgradeVmHardware query parameter.
 */
package com.vmware.vum.client.controllers;

import com.vmware.vum.client.OperationResult;
import com.vmware.vum.client.compliance.dto.VmHardwareListItemModel;
import com.vmware.vum.client.compliance.dto.VmToolsListItemModel;
import com.vmware.vum.client.exceptions.UpdateManagerException;
import com.vmware.vum.client.remediate.VmRemediaitonService;
import com.vmware.vum.client.remediate.dto.VmHardwareUpgradeSpec;
import com.vmware.vum.client.remediate.dto.VmToolsUpgradeSpec;

import java.util.List;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class VmRemediationController {
   /**
    * Final and set once by the constructor; every handler calls through it.
    */
   private final VmRemediaitonService vmRemediaitonService;

   public VmRemediationController(VmRemediaitonService vmRemediaitonService){
      this.vmRemediaitonService = vmRemediaitonService;
   }

   @RequestMapping(value = "/vcobjects/{contextObjectUri}/vmsForVmToolsUpgrade", method = RequestMethod.GET)
   @ResponseBody
   List<VmToolsListItemModel> getVmsForVmToolsUpgrade(
      @PathVariable(value = "contextObjectUri") String contextObjectUri)
      throws UpdateManagerException {
      return vmRemediaitonService.getVmsForVmToolsUpgrade(contextObjectUri);
   }

   /**
    * The {contextObjectUri} segment only routes the request: it is not bound to a method
    * parameter, so the service receives just the body spec.
    */
   @RequestMapping(value = "/vcobjects/{contextObjectUri}", params = { "upgradeVmTools" }, method = RequestMethod.POST)
   public @ResponseBody
   OperationResult upgradeVmTools(@RequestBody VmToolsUpgradeSpec spec)
      throws UpdateManagerException {
      return vmRemediaitonService.upgradeVmTools(spec);
   }

   @RequestMapping(value = "/vcobjects/{contextObjectUri}/vmsForVmHardwareUpgrade", method = RequestMethod.GET)
   @ResponseBody
   List<VmHardwareListItemModel> getVmsForVmHardwareUpgrade(
      @PathVariable(value = "contextObjectUri") String contextObjectUri)
      throws UpdateManagerException {
      return vmRemediaitonService.getVmsForVmHardwareUpgrade(contextObjectUri);
   }

   /**
    * Routed like upgradeVmTools: the path segment is unused and the upgradeVmHardware parameter
    * selects this handler.
    */
   @RequestMapping(value = "/vcobjects/{contextObjectUri}", params = { "upgradeVmHardware" }, method = RequestMethod.POST)
   public @ResponseBody
   OperationResult upgradeVmHardware(@RequestBody VmHardwareUpgradeSpec spec)
      throws UpdateManagerException {
      return vmRemediaitonService.upgradeVmHardware(spec);
   }
}
