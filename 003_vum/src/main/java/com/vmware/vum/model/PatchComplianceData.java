package com.vmware.vum.model;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.integrity.ComplianceStatusManager;
import com.vmware.vim.binding.integrity.SoftwareUpdateInfo;
import com.vmware.vise.core.model.data;
import com.vmware.vum.client.adapters.updatemanager.EnumDescriptionProvider;

/**
 * Contains data about patch compliance.
 */
@data
public class PatchComplianceData extends DataObjectImpl {

   /** Serial version */
   private static final long serialVersionUID = 1L;

   /** Patch's name */
   public String name;

   /** Compliance status for this Patch */
   public ComplianceStatusManager.UpdateStatus updateStatus;

   /** Localized UpdateStatus */
   public String updateStatusLabel;

   /**
    * Kept as the raw severity string from SoftwareUpdateInfo, not as a localized label.
    */
   public String severity;

   public String[] impact;

   public String vendor;

   /** ID by vendor */
   public String patchId;

   public int key;

   public boolean isRecalled;

   /**
    * Creates new PatchComplianceData object from SoftwareUpdateInfo
    * @param info SoftwareUpdateInfo that will be used to extract data for
    * PatchComplianceData
    * @param status UpdateStatus for that Patch
    * @param enumDescProvider provider of the localized UpdateStatus label
    */
   public PatchComplianceData(SoftwareUpdateInfo info, ComplianceStatusManager.UpdateStatus status,
         EnumDescriptionProvider enumDescProvider) {
      this.updateStatus = status;
      // status must not be null. The label is looked up by the enum constant's name.
      this.updateStatusLabel = enumDescProvider.getUpdateStatus(status.name());
      this.name = info.title;
      this.vendor = info.vendor;
      this.patchId = info.idByVendor;
      this.severity = info.severity;
      // The array is shared with info, not copied, so changes to one show in the other.
      this.impact = info.installationImpact;
      this.key = info.key;
      this.isRecalled = info.recalled;
   }
}
