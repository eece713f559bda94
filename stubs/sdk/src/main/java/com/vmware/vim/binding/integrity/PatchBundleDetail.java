// Stand-in for the integrity server SDK type, members the project calls only.
package com.vmware.vim.binding.integrity;

/**
 * The details of an imported patch bundle.
 */
public class PatchBundleDetail {
   public SoftwareUpdateInfo[] updates;

   public SoftwareUpdateInfo[] getUpdates() {
      return updates;
   }
}
