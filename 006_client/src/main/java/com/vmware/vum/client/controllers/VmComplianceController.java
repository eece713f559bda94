/*
 * Serves VM compliance data and starts VM hardware and VMware Tools scans over HTTP through Spring
 * MVC. Read handlers pass the object URI straight to VmComplianceService and return its models.
 * Scan handlers build a fresh ScanModel per request with exactly one scan flag set, then pick the
 * service by container type: datacenters and vApps go to HostComplianceService, clusters and hosts
 * to VmComplianceService, and folders to either one depending on the folderType parameter. The
 * controller holds only the two service references, so requests need no particular order.
 */
package com.vmware.vum.client.controllers;

import com.vmware.vum.client.OperationResult;
import com.vmware.vum.client.compliance.HostComplianceService;
import com.vmware.vum.client.compliance.VmComplianceService;
import com.vmware.vum.client.compliance.dto.ScanModel;
import com.vmware.vum.client.compliance.dto.VmComplianceModel;
import com.vmware.vum.client.compliance.dto.VmHardwareClusterStatisticsViewModel;
import com.vmware.vum.client.compliance.dto.VmHardwareComplianceModel;
import com.vmware.vum.client.compliance.dto.VmHardwareViewModel;
import com.vmware.vum.client.compliance.dto.VmToolsAutoUpdateOnRebootSpec;
import com.vmware.vum.client.compliance.dto.VmToolsClusterStatisticsViewModel;
import com.vmware.vum.client.compliance.dto.VmToolsComplianceModel;
import com.vmware.vum.client.compliance.dto.VmToolsViewModel;
import com.vmware.vum.client.exceptions.UpdateManagerException;

import java.util.List;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class VmComplianceController {

   /**
    * Compared case-insensitively in the two folder scan handlers; a match sends the scan to
    * VmComplianceService, any other folder type to HostComplianceService.
    */
   private static final String HOST_FOLDER = "HostFolder";

   /**
    * Serves every read handler here plus the cluster, host and host-folder scans.
    */
   private VmComplianceService vmComplianceService;
   /**
    * Used only for scans: datacenter, vApp and non-host folder targets.
    */
   private HostComplianceService hostComplianceService;

   public VmComplianceController(VmComplianceService vmComplianceService,
      HostComplianceService hostComplianceService) {
      this.vmComplianceService = vmComplianceService;
      this.hostComplianceService = hostComplianceService;
   }

   @RequestMapping(value = "/vms/{contextObjectUri}/compliance", method = RequestMethod.GET)
   @ResponseBody
   VmComplianceModel getVmCompliance(
      @PathVariable(value = "contextObjectUri") String contextObjectUri)
      throws UpdateManagerException {
      return vmComplianceService.getVmCompliance(contextObjectUri);
   }

   /**
    * Has no path variable, so the request body spec is the only input passed to the service.
    */
   @RequestMapping(value = "/vms/autoUpdateOnReboot", method = RequestMethod.POST)
   @ResponseBody
   OperationResult setAutoUpdateOnReboot(@RequestBody VmToolsAutoUpdateOnRebootSpec spec)
         throws UpdateManagerException {
      return vmComplianceService.setAutoUpdateOnReboot(spec);
   }

   /**
    * No method attribute is given here or on the list mappings that follow, so Spring matches them
    * for any HTTP method on the path.
    */
   @RequestMapping(value = "/vcobjects/{contextObjectUri}/vmToolsCompliance")
   public @ResponseBody
   List<VmToolsComplianceModel> getVmToolsCompliance(
      @PathVariable(value = "contextObjectUri") String contextObjectUri)
      throws UpdateManagerException {
      return vmComplianceService.getVmToolsCompliance(contextObjectUri);
   }

   @RequestMapping(value = "/vcobjects/{contextObjectUri}/vmHardwareCompliance")
   public @ResponseBody
   List<VmHardwareComplianceModel> getVmHardwareCompliance(
      @PathVariable(value = "contextObjectUri") String contextObjectUri)
      throws UpdateManagerException {
      return vmComplianceService.getVmHardwareCompliance(contextObjectUri);
   }

   @RequestMapping(value = "/hosts/{contextObjectUri}/vmHardwareClustersList")
   public @ResponseBody
   VmHardwareClusterStatisticsViewModel getVmHardwareClustersList(
      @PathVariable(value = "contextObjectUri") String contextObjectUri)
      throws UpdateManagerException {
      return vmComplianceService.getVmHardwareClustersList(contextObjectUri);
   }

   @RequestMapping(value = "/hosts/{contextObjectUri}/vmHardwareList")
   public @ResponseBody
   VmHardwareViewModel getVmHardwareList(
      @PathVariable(value = "contextObjectUri") String contextObjectUri)
      throws UpdateManagerException {
      return vmComplianceService.getVmHardwareList(contextObjectUri);
   }

   @RequestMapping(value = "/clusters/{contextObjectUri}/vmHardwareList")
   public @ResponseBody
   VmHardwareViewModel getVmHardwareListForCluster(
      @PathVariable(value = "contextObjectUri") String contextObjectUri)
      throws UpdateManagerException {
      return vmComplianceService.getVmHardwareListForCluster(contextObjectUri);
   }

   @RequestMapping(value = "/hosts/{contextObjectUri}/vmToolsList")
   public @ResponseBody
   VmToolsViewModel getVmToolsList(
      @PathVariable(value = "contextObjectUri") String contextObjectUri)
      throws UpdateManagerException {
      return vmComplianceService.getVmToolsList(contextObjectUri);
   }

   @RequestMapping(value = "/clusters/{contextObjectUri}/vmToolsList")
   public @ResponseBody
   VmToolsViewModel getVmToolsListForCluster(
      @PathVariable(value = "contextObjectUri") String contextObjectUri)
      throws UpdateManagerException {
      return vmComplianceService.getVmToolsListForCluster(contextObjectUri);
   }

   @RequestMapping(value = "/vcobjects/{contextObjectUri}/vmToolsStatisticsList")
   public @ResponseBody
   VmToolsClusterStatisticsViewModel getVmToolsStatisticsList(
      @PathVariable(value = "contextObjectUri") String contextObjectUri)
      throws UpdateManagerException {
      return vmComplianceService.getVmToolsStatisticsList(contextObjectUri);
   }

   /**
    * The same two paths also serve the scanVmTools handler below; Spring chooses between them by
    * which query parameter is present.
    */
   @RequestMapping(value = { "/datacenters/{contextObjectUri}", "/vapps/{contextObjectUri}" }, params = { "scanVmHardware" }, method = RequestMethod.POST)
   public @ResponseBody
   OperationResult scanVmHardwareDcOrVApp(
      @PathVariable(value = "contextObjectUri") String contextObjectUri) {
      return hostComplianceService.scan(contextObjectUri, getVmHwScanModel());
   }

   /**
    * Matches only when both scanVmHardware and folderType are present. Example:
    * folderType=hostfolder equals HOST_FOLDER ignoring case, so VmComplianceService scans;
    * folderType=VmFolder does not, so HostComplianceService scans.
    */
   @RequestMapping(value = "/folders/{contextObjectUri}", params = { "scanVmHardware", "folderType" }, method = RequestMethod.POST)
   public @ResponseBody
   OperationResult scanVmHardwareUnderFolder(
      @PathVariable(value = "contextObjectUri") String contextObjectUri,
      @RequestParam(value = "folderType") String folderType) {
      if(HOST_FOLDER.equalsIgnoreCase(folderType)) {
         return vmComplianceService.scan(contextObjectUri, getVmHwScanModel());
      } else {
         return hostComplianceService.scan(contextObjectUri, getVmHwScanModel());
      }
   }

   /**
    * Clusters and hosts always go to VmComplianceService, with no folder-type check.
    */
   @RequestMapping(value = { "/clusters/{contextObjectUri}", "/hosts/{contextObjectUri}" }, params = { "scanVmHardware" }, method = RequestMethod.POST)
   public @ResponseBody
   OperationResult scanVmHardwareUnderHost(
      @PathVariable(value = "contextObjectUri") String contextObjectUri) {
      return vmComplianceService.scan(contextObjectUri, getVmHwScanModel());
   }

   @RequestMapping(value = { "/datacenters/{contextObjectUri}", "/vapps/{contextObjectUri}" }, params = { "scanVmTools" }, method = RequestMethod.POST)
   public @ResponseBody
   OperationResult scanVmwareToolsUnderDcOrVApp(
      @PathVariable(value = "contextObjectUri") String contextObjectUri) {
      return hostComplianceService.scan(contextObjectUri, getVmToolsScanModel());
   }

   @RequestMapping(value = "/folders/{contextObjectUri}", params = { "scanVmTools", "folderType" }, method = RequestMethod.POST)
   public @ResponseBody
   OperationResult scanVmwareToolsUnderFolder(
      @PathVariable(value = "contextObjectUri") String contextObjectUri,
      @RequestParam(value = "folderType") String folderType) {
      // Same split as the hardware folder scan; only the scan model passed differs.
      if(HOST_FOLDER.equalsIgnoreCase(folderType)) {
         return vmComplianceService.scan(contextObjectUri, getVmToolsScanModel());
      } else {
         return hostComplianceService.scan(contextObjectUri, getVmToolsScanModel());
      }
   }

   @RequestMapping(value = { "/clusters/{contextObjectUri}", "/hosts/{contextObjectUri}" }, params = { "scanVmTools" }, method = RequestMethod.POST)
   public @ResponseBody
   OperationResult scanVmwareToolsUnderHost(
      @PathVariable(value = "contextObjectUri") String contextObjectUri) {
      return vmComplianceService.scan(contextObjectUri, getVmToolsScanModel());
   }

   /**
    * Builds a new model on each call, so handlers never share or mutate one another's flags; all
    * four flags are set so the result does not depend on ScanModel's field defaults.
    */
   private ScanModel getVmHwScanModel() {
      final ScanModel scanModel = new ScanModel();
      scanModel.scanForVmHardware = true;
      scanModel.scanForVmTools = false;
      scanModel.scanForUpgrades = false;
      scanModel.scanForPatches = false;

      return scanModel;
   }

   /**
    * Counterpart of getVmHwScanModel with only scanForVmTools true, so scans using it check
    * neither hardware, upgrades nor patches.
    */
   private ScanModel getVmToolsScanModel() {
      final ScanModel scanModel = new ScanModel();
      scanModel.scanForVmTools = true;
      scanModel.scanForVmHardware = false;
      scanModel.scanForUpgrades = false;
      scanModel.scanForPatches = false;

      return scanModel;
   }

}
