// Stand-in for the integrity server SDK type, members the project calls only.
package com.vmware.vim.binding.integrity;

import com.vmware.vim.binding.vmodl.ManagedObject;

/**
 * The upgrade releases (images) imported into the server.
 */
public interface UpgradeReleaseManager extends ManagedObject {

   UpgradeRelease[] getAvailableReleases();

   UpgradeRelease getUpgradeRelease(String key);

   void deleteRelease(String key);

   UpgradeProductManager.UpgradeProduct[] upgradeProductsForRelease(String key);

   public class UpgradeRelease {
      public String key;
      public String displayName;

      public String getKey() {
         return key;
      }
   }
}
