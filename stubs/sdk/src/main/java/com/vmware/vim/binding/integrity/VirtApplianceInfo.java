// Stand-in for the integrity server SDK type, members the project calls only.
package com.vmware.vim.binding.integrity;

/**
 * What the server knows about a virtual appliance.
 */
public class VirtApplianceInfo {
   public String version;
   public String vendorName;
   public String productName;
}
