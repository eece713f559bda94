// Stand-in for the integrity server SDK type, members the project calls only.
package com.vmware.vim.binding.integrity.va;

/**
 * One rule of a virtual appliance upgrade baseline.
 */
public class UpgradeBaselineSelector {
   /**
    * What the rule upgrades to.
    */
   public enum UpgradeAction {
      Latest, LatestCritical, LatestImportant, LatestModerate, SpecificVersion, DontUpgrade
   }

   public ProductId productId;
   public String vendorName;
   public String productName;
   public String action;
   public String version;

   public String getVendorName() {
      return vendorName;
   }

   public String getProductName() {
      return productName;
   }

   public String getAction() {
      return action;
   }

   public String getVersion() {
      return version;
   }
}
