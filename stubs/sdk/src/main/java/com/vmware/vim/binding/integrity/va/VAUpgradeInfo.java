// Stand-in for the integrity server SDK type, members the project calls only.
package com.vmware.vim.binding.integrity.va;

import java.util.Calendar;
import com.vmware.vim.binding.integrity.EulaManager;

/**
 * An available appliance upgrade.
 */
public class VAUpgradeInfo {
   public int key;
   public String summary;
   public String vendorName;
   public String productName;
   public ProductId productId;
   public String version;
   public String versionString;
   public Calendar releaseDate;
   public VAChangelog[] changeLog;
   public EulaManager.EulaStatus eulaStatus;

   public int getKey() {
      return key;
   }

   public String getSummary() {
      return summary;
   }

   public String getVendorName() {
      return vendorName;
   }

   public String getProductName() {
      return productName;
   }

   public String getVersionString() {
      return versionString;
   }

   public Calendar getReleaseDate() {
      return releaseDate;
   }

   public VAChangelog[] getChangeLog() {
      return changeLog;
   }

   public EulaManager.EulaStatus getEulaStatus() {
      return eulaStatus;
   }
}
