/*
 * Starts compliance scans on inventory objects, choosing between a host scan (upgrades and
 * patches) and a VM scan (VM tools and VM hardware) by the kind of object named in the path. Root
 * and datacenter folders, and datacenters, run both scans through scanAll, which picks one result
 * to return. The "/scan" routes take the object id as the targetIds query parameter and delegate
 * to the path-based handlers. Each scan request gets a freshly built ScanModel.
 */
package com.vmware.vum.client.controllers;

import com.vmware.vum.client.OperationResult;
import com.vmware.vum.client.compliance.HostComplianceService;
import com.vmware.vum.client.compliance.dto.ScanModel;
import com.vmware.vum.client.exceptions.UpdateManagerInternalException;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class ScanController {

   /**
    * Folder type names that doScanFolder compares case-insensitively against the folderType
    * parameter.
    */
   private static final String ROOT_FOLDER = "RootFolder";
   private static final String DC_FOLDER = "DatacenterFolder";
   private static final String HOST_FOLDER = "HostFolder";
   private static final String VM_FOLDER = "VirtualMachineFolder";

   private HostComplianceService hostComplianceService;

   public ScanController(HostComplianceService hostComplianceService) {
      this.hostComplianceService = hostComplianceService;
   }

   @RequestMapping(
         value = "/folders/{contextObjectUri}",
         params = { "scan", "folderType" },
         method = RequestMethod.POST)
   @ResponseBody
   public OperationResult doScanFolder(
           @PathVariable("contextObjectUri") String contextObjectUri,
           @RequestParam("folderType") String folderType) {

      // Handle folder depending on its type
      if (ROOT_FOLDER.equalsIgnoreCase(folderType) ||
            DC_FOLDER.equalsIgnoreCase(folderType)) {
         // Root and datacenter folders may hold both hosts and VMs, so both scan kinds run.
         return scanAll(contextObjectUri);
      } else if (HOST_FOLDER.equalsIgnoreCase(folderType)) {
         return hostComplianceService.scan(contextObjectUri, getHostScanModel());
      } else if (VM_FOLDER.equalsIgnoreCase(folderType)) {
         return hostComplianceService.scan(contextObjectUri, getVmScanModel());
      } else {
         // Any other type, for example "storagefolder", ends in an exception whose message names
         // the given type.
         throw new UpdateManagerInternalException("Folder " + folderType + " does not support scan.");
      }
   }

   /**
    * A datacenter is scanned like a root or datacenter folder, with both scan kinds.
    */
   @RequestMapping(value = "/datacenters/{contextObjectUri}",
                   params = "scan",
                   method = RequestMethod.POST)
   @ResponseBody
   public OperationResult doScanDatacenter(
           @PathVariable("contextObjectUri") String contextObjectUri) {

      return scanAll(contextObjectUri);
   }

   /**
    * Clusters and hosts share the host-only scan.
    */
   @RequestMapping(value = { "/clusters/{contextObjectUri}",
                             "/hosts/{contextObjectUri}" },
                   params = "scan",
                   method = RequestMethod.POST)
   @ResponseBody
   public OperationResult doScanHost(
           @PathVariable("contextObjectUri") String contextObjectUri) {

      return hostComplianceService.scan(contextObjectUri, getHostScanModel());
   }

   /**
    * VMs and vApps share the VM-only scan.
    */
   @RequestMapping(value = { "/vms/{contextObjectUri}",
                             "/vapps/{contextObjectUri}" },
                   params = "scan",
                   method = RequestMethod.POST)
   @ResponseBody
   public OperationResult doScanVmOrVapp(
           @PathVariable("contextObjectUri") String contextObjectUri) {

      return hostComplianceService.scan(contextObjectUri, getVmScanModel());
   }

   /**
    * The whole targetIds string is used as the object URI, with no splitting, and the folder type
    * is applied as in doScanFolder.
    */
   @RequestMapping(value = "/folders/scan",
                   params = { "targetIds", "folderType" },
                   method = RequestMethod.POST)
   @ResponseBody
   public OperationResult scanFolder(
           @RequestParam("targetIds") String targetIds,
           @RequestParam("folderType") String folderType) {

      return doScanFolder(targetIds, folderType);
   }

   /**
    * Delegates with targetIds as the URI, so the datacenter runs both scans.
    */
   @RequestMapping(value = "/datacenters/scan",
                   params = "targetIds",
                   method = RequestMethod.POST)
   @ResponseBody
   public OperationResult scanDatacenter(
           @RequestParam("targetIds") String targetIds) {

      return doScanDatacenter(targetIds);
   }

   /**
    * Delegates with targetIds as the URI, so this is a host-only scan.
    */
   @RequestMapping(value = "/hosts/scan",
                   params = "targetIds",
                   method = RequestMethod.POST)
   @ResponseBody
   public OperationResult scanHost(
           @RequestParam("targetIds") String targetIds) {

      return doScanHost(targetIds);
   }

   /**
    * Both scans always run, host first. The host result is returned if it failed, otherwise the VM
    * result, so a VM failure shows only when the host scan succeeded; host fail plus VM success
    * returns the host failure.
    */
   private OperationResult scanAll(String contextObjectUri) {
      OperationResult hostResult = hostComplianceService.scan(contextObjectUri, getHostScanModel());
      OperationResult vmResult = hostComplianceService.scan(contextObjectUri, getVmScanModel());

      if (!hostResult.isSuccess()) {
         return hostResult;
      } else {
         return vmResult;
      }
   }

   /**
    * Host scans look for upgrades and patches only, with the VM-related flags explicitly off.
    */
   private ScanModel getHostScanModel() {
      ScanModel scanModel = new ScanModel();
      scanModel.scanForUpgrades = true;
      scanModel.scanForPatches = true;
      scanModel.scanForVmTools = false;
      scanModel.scanForVmHardware = false;
      return scanModel;
   }

   /**
    * The exact inverse of the host model: only VM tools and VM hardware are checked.
    */
   private ScanModel getVmScanModel() {
      ScanModel scanModel = new ScanModel();
      scanModel.scanForUpgrades = false;
      scanModel.scanForPatches = false;
      scanModel.scanForVmTools = true;
      scanModel.scanForVmHardware = true;
      return scanModel;
   }
}
