/*
 * Describes one VA upgrade. Vendor, version, product and release date are copied from the
 * VAUpgradeInfo, and the raw status string becomes both an enum value and a display label.
 */
package com.vmware.vum.model;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.integrity.ComplianceStatusManager;
import com.vmware.vim.binding.integrity.UpdateComplianceStatus;
import com.vmware.vim.binding.integrity.va.VAUpgradeInfo;
import com.vmware.vise.core.model.data;
import com.vmware.vum.client.adapters.updatemanager.EnumDescriptionProvider;

import java.util.Calendar;

@data
public class VaUpgradeComplianceData extends DataObjectImpl {
   private static final long serialVersionUID = 1L;

   public String vendor;
   public String version;
   public String product;
   public Calendar releaseDate;
   public ComplianceStatusManager.UpdateStatus status;
   public String statusLabel;

   public VaUpgradeComplianceData(VAUpgradeInfo vaInfo, 
                                  UpdateComplianceStatus updateStatus,
                                  EnumDescriptionProvider enumDescProvider) {
      super();
      vendor = vaInfo.vendorName;
      version = vaInfo.versionString;
      product = vaInfo.productName;
      releaseDate = vaInfo.releaseDate;
      // Enum valueOf needs the string to match a constant name exactly and throws
      // IllegalArgumentException otherwise.
      status = ComplianceStatusManager.UpdateStatus.valueOf(updateStatus.status);
      // The label is looked up with the same raw string, so status and statusLabel refer to the
      // same status.
      statusLabel = enumDescProvider.getUpdateStatus(updateStatus.status);
   }
}
