/*
 * Serves host compliance data over HTTP, for single hosts and for containers (folders,
 * datacenters, clusters), by passing the object URI and any baseline id to HostComplianceService.
 * Scanning comes in two forms: an immediate scan posted to a /scan sub-path, and a scheduled scan
 * posted to the object path with the scheduleScan parameter. Container endpoints map three path
 * prefixes to one handler, so the service must handle any of those object types. Two handlers do
 * more than delegate: one keeps only part of the service result and one builds a URI from a
 * vCenter id. No state is kept between requests.
 */
package com.vmware.vum.client.controllers;

import com.vmware.vum.client.OperationResult;
import com.vmware.vum.client.compliance.HostComplianceService;
import com.vmware.vum.client.compliance.dto.AttachedBaselineModel;
import com.vmware.vum.client.compliance.dto.ContainerComplianceDetailsModel;
import com.vmware.vum.client.compliance.dto.FirmwareComplianceStatusModel;
import com.vmware.vum.client.compliance.dto.HomeComplianceModel;
import com.vmware.vum.client.compliance.dto.HostComplianceDetailsModel;
import com.vmware.vum.client.compliance.dto.HostComplianceModel;
import com.vmware.vum.client.compliance.dto.HostComplianceStatsModel;
import com.vmware.vum.client.compliance.dto.ScanModel;
import com.vmware.vum.client.compliance.dto.SummaryComplianceModel;
import com.vmware.vum.client.exceptions.UpdateManagerException;
import com.vmware.vum.client.service.util.UriUtil;
import com.vmware.vum.client.settings.dto.ScheduledScanSpec;

import java.util.List;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Direct RESTful controller for host compliance operations.
 */
@Controller
public class HostComplianceController {

   /**
    * Only collaborator; every handler reads through it and none changes it.
    */
   private HostComplianceService complianceService;

   public HostComplianceController(HostComplianceService complianceService) {
      this.complianceService = complianceService;
   }

   /**
    * Starts a scan right away using the posted ScanModel; scheduled scans go through the handler
    * below instead.
    */
   @RequestMapping(value = "/vcobjects/{contextObjectUri}/scan", method = RequestMethod.POST)
   @ResponseBody OperationResult scan(@PathVariable("contextObjectUri") String contextObjectUri,
         @RequestBody ScanModel scanModel) {
      return complianceService.scan(contextObjectUri, scanModel);
   }

   /**
    * Same path family as scan but chosen by the scheduleScan parameter; the body is a settings
    * spec, not a ScanModel.
    */
   @RequestMapping(value = "/vcobjects/{contextObjectUri}", method = RequestMethod.POST, params = "scheduleScan")
   @ResponseBody OperationResult scheduleScan(@PathVariable("contextObjectUri") String contextObjectUri,
         @RequestBody ScheduledScanSpec scheduledScanSpec) {
      return complianceService.scheduleScan(contextObjectUri, scheduledScanSpec);
   }

   /**
    * Under /vcobjects, so any object URI is accepted; what a given type yields depends on the
    * service.
    */
   @RequestMapping(value = "/vcobjects/{contextObjectUri}/summaryCompliance", method = RequestMethod.GET)
   @ResponseBody SummaryComplianceModel getSummaryCompliance(
         @PathVariable("contextObjectUri") String contextObjectUri) throws UpdateManagerException {
      return complianceService.getSummaryCompliance(contextObjectUri);
   }

   @RequestMapping(value = "/hosts/{contextObjectUri}/compliance", method = RequestMethod.GET)
   @ResponseBody HostComplianceModel getHostCompliance(
         @PathVariable("contextObjectUri") String contextObjectUri) throws UpdateManagerException {
      return complianceService.getHostCompliance(contextObjectUri);
   }

   @RequestMapping(value = "/hosts/{contextObjectUri}/baselines", method = RequestMethod.GET)
   @ResponseBody List<AttachedBaselineModel> getHostAttachedBaselines(
         @PathVariable(value = "contextObjectUri") String contextObjectUri) throws UpdateManagerException {
      return complianceService.getHostAttachedBaselines(contextObjectUri);
   }

   /**
    * baselineId is a primitive int, so a segment that is not numeric fails conversion and the
    * service is never called.
    */
   @RequestMapping(value = "/hosts/{contextObjectUri}/baselines/{baselineId}", method = RequestMethod.GET)
   @ResponseBody List<HostComplianceDetailsModel> getHostComplianceDetails(
         @PathVariable(value = "contextObjectUri") String contextObjectUri, @PathVariable(value = "baselineId") int baselineId)
         throws UpdateManagerException {
      return complianceService.getHostComplianceDetails(contextObjectUri, baselineId);
   }

   /**
    * No method attribute is given, so this mapping matches any HTTP method. Only the hostStats
    * field of the container compliance model reaches the client, and the rest of that model is
    * dropped.
    */
   @RequestMapping(value = { "/folders/{contextObjectUri}/compliance", "/datacenters/{contextObjectUri}/compliance",
         "/clusters/{contextObjectUri}/compliance" })
   public @ResponseBody
   HostComplianceStatsModel getHostComplianceStats(@PathVariable("contextObjectUri") String contextObjectUri)
         throws UpdateManagerException {
      // The field is read directly from the returned model, so a null result from the service
      // would fail here with a NullPointerException.
      return complianceService.getContainerCompliance(contextObjectUri).hostStats;
   }

   /**
    * Listing attached baselines for a container; the host equivalent uses its own service method
    * above.
    */
   @RequestMapping(value = { "/folders/{contextObjectUri}/baselines", "/datacenters/{contextObjectUri}/baselines",
         "/clusters/{contextObjectUri}/baselines" }, method = RequestMethod.GET)
   @ResponseBody List<AttachedBaselineModel> getContainerAttachedBaselines(
         @PathVariable(value = "contextObjectUri") String contextObjectUri) throws UpdateManagerException {
      return complianceService.getContainerAttachedBaselines(contextObjectUri);
   }

   @RequestMapping(value = { "/folders/{contextObjectUri}/baselines/{baselineId}",
         "/datacenters/{contextObjectUri}/baselines/{baselineId}",
         "/clusters/{contextObjectUri}/baselines/{baselineId}" }, method = RequestMethod.GET)
   @ResponseBody List<ContainerComplianceDetailsModel> getContainerComplianceDetails(
         @PathVariable(value = "contextObjectUri") String contextObjectUri, @PathVariable(value = "baselineId") int baselineId)
         throws UpdateManagerException {
      return complianceService.getContainerComplianceDetails(contextObjectUri, baselineId);
   }

   /**
    * Uses a baselineGroups segment, so group ids never collide with the single-baseline mapping
    * above even though both are ints.
    */
   @RequestMapping(value = { "/folders/{contextObjectUri}/baselineGroups/{baselineGroupId}",
         "/datacenters/{contextObjectUri}/baselineGroups/{baselineGroupId}",
         "/clusters/{contextObjectUri}/baselineGroups/{baselineGroupId}" }, method = RequestMethod.GET)
   @ResponseBody List<ContainerComplianceDetailsModel> getContainerGroupComplianceDetails(
         @PathVariable(value = "contextObjectUri") String contextObjectUri,
         @PathVariable(value = "baselineGroupId") int baselineGroupId) throws UpdateManagerException {
      return complianceService.getContainerGroupComplianceDetails(contextObjectUri, baselineGroupId);
   }

   /**
    * Takes a vCenter id, not an object URI. It turns the id into the root folder URI first, so the
    * home view shows compliance for that vCenter's whole inventory.
    */
   @RequestMapping(value = "/vcenters/{vcGuid}/compliance", method = RequestMethod.GET)
   public @ResponseBody HomeComplianceModel getVcCompliance(@PathVariable("vcGuid") String vcGuid)
         throws UpdateManagerException {
      return complianceService.getHomeCompliance(UriUtil.createRootFolderUri(vcGuid));
   }

   /**
    * Cluster and host paths share this handler and the service call.
    */
   @RequestMapping(value = { "/clusters/{contextObjectUri}/firmwareCompliance",
         "/hosts/{contextObjectUri}/firmwareCompliance" }, method = RequestMethod.GET)
   @ResponseBody
   FirmwareComplianceStatusModel getFirmwareCompliance(@PathVariable("contextObjectUri") String contextObjectUri)
         throws UpdateManagerException {
      return complianceService.getFirmwareCompliance(contextObjectUri);
   }

}
