// Stand-in for the integrity server SDK type, members the project calls only.
package com.vmware.vim.binding.integrity;

/**
 * A download source of updates.
 */
public class SoftwareUpdateURL {
   public String url;
   public String description;
   public String[] urlTypes;
   public boolean enabled;
   public boolean systemDefined;

   public enum URLType {
      ESX3xHostPatches,
      ESX4xHostPatches,
      ThirdPartyHostPatches,
      VMWindowsPatches,
      VMUnixPatches,
      VAUpgrades,
      ThirdPartyVAUpgrades,
      IntranetPatchSource,
      Unknown
   }

   public String getUrl() {
      return url;
   }

   public String getDescription() {
      return description;
   }

   public String[] getUrlTypes() {
      return urlTypes;
   }

   public boolean isEnabled() {
      return enabled;
   }

   public boolean isSystemDefined() {
      return systemDefined;
   }

   public SoftwareUpdateURL() {
   }

   public SoftwareUpdateURL(String url, String description, boolean systemDefined,
         String[] urlTypes, boolean enabled) {
      this.url = url;
      this.description = description;
      this.systemDefined = systemDefined;
      this.urlTypes = urlTypes;
      this.enabled = enabled;
   }
}
