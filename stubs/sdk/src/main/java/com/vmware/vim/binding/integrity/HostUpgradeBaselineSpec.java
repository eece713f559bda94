// Stand-in for the integrity server SDK type, members the project calls only.
package com.vmware.vim.binding.integrity;

/**
 * Definition of a host upgrade baseline: the release it upgrades to.
 */
public class HostUpgradeBaselineSpec extends UpgradeBaselineSpec {
   public String upgradeTo;
   public String upgradeToVersion;
   public String upgradeReleaseKey;

   public String getUpgradeReleaseKey() {
      return upgradeReleaseKey;
   }
}
