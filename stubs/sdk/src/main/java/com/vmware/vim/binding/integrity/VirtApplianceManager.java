// Stand-in for the integrity server SDK type, members the project calls only.
package com.vmware.vim.binding.integrity;

import com.vmware.vim.binding.integrity.va.VAUpgradeInfo;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.ManagedObject;

/**
 * Tells about virtual appliances.
 */
public interface VirtApplianceManager extends ManagedObject {
   VirtApplianceInfo[] GetVirtualApplianceInfo(ManagedObjectReference[] vms);

   VAUpgradeInfo[] getAvailableVAUpgrades();

   String getAnyVendorUuid();

   String getAnyProductRid();

   boolean IsVirtualAppliance(ManagedObjectReference vm);
}
