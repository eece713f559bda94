// Stand-in for the integrity server SDK type, members the project calls only.
package com.vmware.vim.binding.integrity;

import com.vmware.vim.binding.vmodl.ManagedObject;

import java.util.Calendar;

/**
 * The upgrade products known to the server.
 */
public interface UpgradeProductManager extends ManagedObject {

   UpgradeProduct[] getAvailableProduct();

   public class SoftwarePackage {
      public String name;
      public String vendor;
      public String version;
      public String acceptanceLevel;
      public Calendar dateOfRelease;
      public Integer size;

      public String getName() {
         return name;
      }

      public String getVendor() {
         return vendor;
      }

      public String getVersion() {
         return version;
      }

      public String getAcceptanceLevel() {
         return acceptanceLevel;
      }

      public Calendar getDateOfRelease() {
         return dateOfRelease;
      }

      public Integer getSize() {
         return size;
      }
   }

   public class UpgradeProduct {
      public String name;
      public String profileName;
      public String family;
      public String version;
      public String vendor;
      public Long build;
      public String acceptanceLevel;
      public Calendar dateOfRelease;
      public String upgradeReleaseKey;
      public SoftwarePackage[] softwarePackages;

      public String getName() {
         return name;
      }

      public String getFamily() {
         return family;
      }

      public String getVersion() {
         return version;
      }

      public String getUpgradeReleaseKey() {
         return upgradeReleaseKey;
      }

      public String getProfileName() {
         return profileName;
      }

      public String getVendor() {
         return vendor;
      }

      public Long getBuild() {
         return build;
      }

      public String getAcceptanceLevel() {
         return acceptanceLevel;
      }

      public Calendar getDateOfRelease() {
         return dateOfRelease;
      }

      public void setAcceptanceLevel(String acceptanceLevel) {
         this.acceptanceLevel = acceptanceLevel;
      }
   }
}
