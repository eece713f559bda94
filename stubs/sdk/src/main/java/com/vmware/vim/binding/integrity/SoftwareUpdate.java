// Stand-in for the integrity server SDK type, members the project calls only.
package com.vmware.vim.binding.integrity;

/**
 * An update with its details.
 */
public class SoftwareUpdate {
   public SoftwareUpdateInfo info;
   public SoftwareUpdateDetail detail;

   public SoftwareUpdateInfo getInfo() {
      return info;
   }

   public SoftwareUpdateDetail getDetail() {
      return detail;
   }
}
