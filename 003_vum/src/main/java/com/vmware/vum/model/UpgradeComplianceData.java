/*
 * Copies one upgrade product's profile name, name, version, vendor and acceptance level into a
 * serializable data object, together with a caller-supplied status message.
 */
package com.vmware.vum.model;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.integrity.UpgradeProductManager;
import com.vmware.vise.core.model.data;

@data
public class UpgradeComplianceData extends DataObjectImpl {
   private static final long serialVersionUID = 1L;

   public String profileName;
   public String name;
   public String version;
   public String vendor;
   public String acceptanceLevel;
   public String status;

   public UpgradeComplianceData(UpgradeProductManager.UpgradeProduct upgradeProduct, String statusMessage) {
      super();
      profileName = upgradeProduct.profileName;
      name = upgradeProduct.name;
      version = upgradeProduct.version;
      vendor = upgradeProduct.vendor;
      acceptanceLevel = upgradeProduct.acceptanceLevel;
      // Holds the message text as given, not an enum value.
      status = statusMessage;
   }
}
