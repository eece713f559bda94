// Stand-in for the integrity server SDK type, members the project calls only.
package com.vmware.vim.binding.integrity;

/**
 * A platform an update applies to.
 */
public class PlatformInfo {
   public String family;
   public String version;
   public String displayName;

   public String getFamily() {
      return family;
   }

   public String getVersion() {
      return version;
   }
}
