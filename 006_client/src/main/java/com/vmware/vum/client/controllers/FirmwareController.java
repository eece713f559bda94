/*
 * Serves firmware and vendor-tool data for clusters, hosts and update nodes, with every handler a
 * one-line pass-through to FirmwareService. Read endpoints are GETs under the object's URI. The
 * two actions, importing firmware and installing vendor tools, are POSTs on the bare cluster or
 * host path and are told apart by a request parameter. Several mappings list a cluster path and a
 * host path for the same handler. In that case the service gets only the URI string and must work
 * out the object type itself. The controller holds no state of its own.
 */
package com.vmware.vum.client.controllers;

import com.vmware.vum.client.KeyValuePair;
import com.vmware.vum.client.OperationResult;
import com.vmware.vum.client.exceptions.UpdateManagerException;
import com.vmware.vum.client.firmware.FirmwareService;
import com.vmware.vum.client.firmware.dto.FirmwareDetailsModel;
import com.vmware.vum.client.firmware.dto.FirmwareUpdateModel;
import com.vmware.vum.client.firmware.dto.HostsFirmwareImportedModel;

import java.net.MalformedURLException;
import java.util.List;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Direct RESTful controller for firmware and vendor tool operations.
 */
@Controller
public class FirmwareController {

   /**
    * Single collaborator, assigned once in the constructor and used by every handler.
    */
   private FirmwareService firmwareService;

   public FirmwareController(FirmwareService firmwareService) {
      this.firmwareService = firmwareService;
   }

   /**
    * Mapped under /vcobjects, so it accepts any inventory object URI, not only clusters or hosts.
    */
   @RequestMapping(value = "/vcobjects/{contextObjectUri}/vsanFirmwareAvailable", method = RequestMethod.GET)
   public @ResponseBody
   KeyValuePair isVsanFirmwareAvailable(@PathVariable(value = "contextObjectUri") String contextObjectUri)
         throws UpdateManagerException {
      return firmwareService.isVumVsanIntegrationAvailable(contextObjectUri);
   }

   /**
    * Calls the one-argument service overload, while the node-and-baseline endpoint below uses the
    * two-argument overload with the same name.
    */
   @RequestMapping(value = "/clusters/{contextObjectUri}/firmwareUpdates", method = RequestMethod.GET)
   public @ResponseBody
   List<FirmwareUpdateModel> getBaselineFirmwareUpdatesForCluster(@PathVariable(value = "contextObjectUri") String contextObjectUri) {
      return firmwareService.getBaselineFirmwareUpdates(contextObjectUri);
   }

   /**
    * Has a host-specific service method, unlike the cluster variant, so the two paths do not share
    * a handler.
    */
   @RequestMapping(value = "/hosts/{contextObjectUri}/firmwareUpdates", method = RequestMethod.GET)
   public @ResponseBody
   List<FirmwareUpdateModel> getBaselineFirmwareUpdatesForHost(@PathVariable(value = "contextObjectUri") String contextObjectUri) {
      return firmwareService.getBaselineFirmwareUpdatesForHost(contextObjectUri);
   }

   /**
    * baselineId is bound as Integer, so a path segment that is not numeric fails conversion before
    * the service is reached.
    */
   @RequestMapping(value = "/nodes/{nodeId}/baselines/{baselineId}/firmwareUpdates", method = RequestMethod.GET)
   public @ResponseBody
   List<FirmwareUpdateModel> getBaselineFirmwareUpdates(@PathVariable(value = "nodeId") String nodeId,
         @PathVariable(value = "baselineId") Integer baselineId) throws UpdateManagerException {
      return firmwareService.getBaselineFirmwareUpdates(nodeId, baselineId);
   }

   /**
    * Both paths reach one handler; the primitive boolean is written as the bare response body.
    */
   @RequestMapping(value = { "/clusters/{contextObjectUri}/hasPendingFirmwareUpdates",
         "/hosts/{contextObjectUri}/hasPendingFirmwareUpdates" }, method = RequestMethod.GET)
   public @ResponseBody
   boolean hasPendingFirmwareUpdates(@PathVariable("contextObjectUri") String contextObjectUri) {
      return firmwareService.hasPendingFirmwareUpdates(contextObjectUri);
   }

   /**
    * Cluster-only: there is no host path for this per-host imported state.
    */
   @RequestMapping(value = "/clusters/{contextObjectUri}/firmwareImportedStatePerHost", method = RequestMethod.GET)
   public @ResponseBody
   HostsFirmwareImportedModel getImportedStateForCluster(@PathVariable(value = "contextObjectUri") String contextObjectUri) {
      return firmwareService.getFirmwareImportedStatePerHost(contextObjectUri);
   }

   @RequestMapping(value = { "/clusters/{contextObjectUri}/firmwareDetails",
         "/hosts/{contextObjectUri}/firmwareDetails" }, method = RequestMethod.GET)
   public @ResponseBody
   FirmwareDetailsModel getFirmwareComponentsDetails(@PathVariable("contextObjectUri") String contextObjectUri)
         throws UpdateManagerException, MalformedURLException {
      // Shares FirmwareDetailsModel with the vendor tool endpoint below; the two differ only in
      // which service method fills it.
      return firmwareService.getFirmwareComponentsDetails(contextObjectUri);
   }

   @RequestMapping(value = { "/clusters/{contextObjectUri}/vendorToolDetails",
         "/hosts/{contextObjectUri}/vendorToolDetails" }, method = RequestMethod.GET)
   public @ResponseBody
   FirmwareDetailsModel getVendorToolDetails(@PathVariable("contextObjectUri") String contextObjectUri)
         throws UpdateManagerException, MalformedURLException {
      return firmwareService.getVendorToolDetails(contextObjectUri);
   }
   
   /**
    * Returns a KeyValuePair rather than the plain boolean used by hasPendingFirmwareUpdates.
    */
   @RequestMapping(value = { "/hosts/{contextObjectUri}/hasPendingVendorToolUpdates",
         "/clusters/{contextObjectUri}/hasPendingVendorToolUpdates" }, method = RequestMethod.GET)
   public @ResponseBody
   KeyValuePair hasPendingVendorToolUpdates(@PathVariable("contextObjectUri") String contextObjectUri) {
      return firmwareService.hasPendingVendorToolUpdates(contextObjectUri);
   }

   /**
    * POST on the bare cluster or host path, selected only when the importFirmware parameter is
    * present; no request body is read.
    */
   @RequestMapping(value = { "/clusters/{contextObjectUri}", "/hosts/{contextObjectUri}" }, method = RequestMethod.POST, params = "importFirmware")
   public @ResponseBody
   OperationResult importFirmware(@PathVariable("contextObjectUri") String contextObjectUri) {
      return firmwareService.importFirmware(contextObjectUri);
   }

   /**
    * The parameter name says VIB, but the call downloads and installs all vendor tools for the
    * given object.
    */
   @RequestMapping(value = { "/clusters/{contextObjectUri}", "/hosts/{contextObjectUri}" }, method = RequestMethod.POST, params = "importAndInstallVib")
   public @ResponseBody
   OperationResult importAndInstallVib(@PathVariable("contextObjectUri") String contextObjectUri) {
      return firmwareService.downloadAndInstallAllVendorTools(contextObjectUri);
   }

   /**
    * This handler and the next are cluster-only and, unlike the others, are declared without
    * public.
    */
   @RequestMapping(value = "/clusters/{contextObjectUri}/isBaselineRecommendationAvailable", method = RequestMethod.GET)
   @ResponseBody
   KeyValuePair isBaselineRecommendationAvailable(@PathVariable("contextObjectUri") String contextObjectUri) {
      return firmwareService.isBaselineRecommendationAvailable(contextObjectUri);
   }

   @RequestMapping(value = "/clusters/{contextObjectUri}/getBaselineRecommendation", method = RequestMethod.GET)
   @ResponseBody
   KeyValuePair getBaselineRecommendation(@PathVariable("contextObjectUri") String contextObjectUri) {
      return firmwareService.getBaselineRecommendation(contextObjectUri);
   }

}
