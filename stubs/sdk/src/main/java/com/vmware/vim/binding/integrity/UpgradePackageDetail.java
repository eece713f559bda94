// Stand-in for the integrity server SDK type, members the project calls only.
package com.vmware.vim.binding.integrity;

/**
 * The details of an imported upgrade package.
 */
public class UpgradePackageDetail {
   public UpgradeProductManager.UpgradeProduct upgrade;

   public UpgradeProductManager.UpgradeProduct getUpgrade() {
      return upgrade;
   }
}
