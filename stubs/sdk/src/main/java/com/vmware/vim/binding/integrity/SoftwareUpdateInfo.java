// Stand-in for the integrity server SDK type, members the project calls only.
package com.vmware.vim.binding.integrity;

import java.util.Calendar;

/**
 * Summary of an update.
 */
public class SoftwareUpdateInfo {
   public int key;
   public String idByVendor;
   public String vendor;
   public String title;
   public String severity;
   public String hostUpdateCategory;
   public String bundleType;
   public Calendar releaseDate;
   public String[] installationImpact;
   public Boolean recalled;
   public PlatformInfo[] os;
   public String targetType;

   public int getKey() {
      return key;
   }

   public PlatformInfo[] getOs() {
      return os;
   }

   public enum HostUpdateCategory {
      SecurityFix,
      BugFix,
      Enhancement,
      Recall,
      RecallFix,
      Info,
      Misc
   }

   public enum ImpactLevel {
      Low,
      Moderate,
      Important,
      Critical
   }

   public enum TargetComponent {
      HOST_GENERAL,
      VM_HARDWAREVERSION,
      VM_TOOLS,
      VA_GENERAL
   }

   public enum TargetType {
      HOST,
      VM,
      VA
   }

   public String getIdByVendor() {
      return idByVendor;
   }

   public String getVendor() {
      return vendor;
   }

   public String getTitle() {
      return title;
   }

   public String getSeverity() {
      return severity;
   }

   public String getHostUpdateCategory() {
      return hostUpdateCategory;
   }

   public String getBundleType() {
      return bundleType;
   }

   public Calendar getReleaseDate() {
      return releaseDate;
   }

   public String[] getInstallationImpact() {
      return installationImpact;
   }

   public Boolean getRecalled() {
      return recalled;
   }

   public String getTargetType() {
      return targetType;
   }
}
