/*
 * Builds an UpdateManager.ScanSpec from the boolean flags of a ScanModel. Each set flag adds one
 * ScanType made by createScan, pairing a baseline type with a target component. The VM flags also
 * mark the scan option as targeting VMs.
 */
package com.vmware.vum.client.util;

import com.vmware.vim.binding.integrity.BaselineAttribute;
import com.vmware.vim.binding.integrity.SoftwareUpdateInfo;
import com.vmware.vim.binding.integrity.UpdateManager;
import com.vmware.vim.binding.integrity.VcIntegrityScanOption;
import com.vmware.vim.binding.vmodl.fault.InvalidArgument;
import com.vmware.vum.client.compliance.dto.ScanModel;

import java.util.ArrayList;
import java.util.List;

/**
 * Factory that creates the UpdateManager.ScanSpec object based on the model validation.
 */
public final class ScanSpecFactory {

   /**
    * No instances.
    */
   private ScanSpecFactory() {
   }

   /**
    * Scan types are added in a fixed order: host patches, host upgrades, VM hardware, VM tools.
    * For example, with only scanForUpgrades and scanForVmTools set, the spec holds
    * Upgrade/HOST_GENERAL then Upgrade/VM_TOOLS, and targetVm is true.
    */
   public static UpdateManager.ScanSpec createScanSpec(ScanModel model) {
      UpdateManager.ScanSpec spec = new UpdateManager.ScanSpec();
      List<UpdateManager.ScanType> scanTypes = new ArrayList<UpdateManager.ScanType>();
      boolean targetVm = false;

      if (model.scanForPatches) {
         scanTypes.add(createScan(BaselineAttribute.BaselineType.Patch,
               SoftwareUpdateInfo.TargetComponent.HOST_GENERAL));
      }     

      if (model.scanForUpgrades) {
         scanTypes.add(createScan(BaselineAttribute.BaselineType.Upgrade,
               SoftwareUpdateInfo.TargetComponent.HOST_GENERAL));
      }

      if (model.scanForVmHardware) {
         targetVm = true;
         scanTypes.add(createScan(BaselineAttribute.BaselineType.Upgrade,
               SoftwareUpdateInfo.TargetComponent.VM_HARDWAREVERSION));
      }

      if (model.scanForVmTools) {
         targetVm = true;
         scanTypes.add(createScan(BaselineAttribute.BaselineType.Upgrade,
               SoftwareUpdateInfo.TargetComponent.VM_TOOLS));
      }

      // With no flag set there is nothing to scan, so the model is rejected with InvalidArgument
      // instead of producing an empty spec.
      if (scanTypes.isEmpty()) {
         throw new InvalidArgument("Scan model is invalid");
      }

      VcIntegrityScanOption option = new VcIntegrityScanOption();
      option.targetVm = targetVm;
      spec.scanTypes = scanTypes.toArray(new UpdateManager.ScanType[0]);
      spec.option = option;

      return spec;
   }
   
   private static UpdateManager.ScanType createScan(BaselineAttribute.BaselineType baselineType,
         SoftwareUpdateInfo.TargetComponent component) {
      UpdateManager.ScanType result = new UpdateManager.ScanType();
      // Both fields hold the string forms of the enum constants.
      result.type = baselineType.toString();
      result.targetComponent = component.toString();
      
      return result;
   }
}
