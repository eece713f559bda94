/*
 * Flattens one SoftwareUpdate and a status message into display fields. Title, vendor, vendor id,
 * release date, recall flag and description are copied from the update's info and detail parts.
 */
package com.vmware.vum.model;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.integrity.SoftwareUpdate;
import com.vmware.vise.core.model.data;
import com.vmware.vum.util.PatchesUtil;

import java.util.Calendar;

import org.apache.commons.lang.StringUtils;

@data
public class UpdateComplianceDetails extends DataObjectImpl {
   private static final long serialVersionUID = 1L;
   private static final char ID_SEPARATOR = ',';
   public String name;
   public String vendor;
   public String product;
   public String detailsUrl;
   public String vendorId;
   public Calendar releaseDate;
   public String cveId;
   public String bugTraqId;
   public String description;
   public String complianceReason;
   public boolean isRecalled;

   public UpdateComplianceDetails(SoftwareUpdate updateData, 
                                  String statusMessage) {
      super();
      name = updateData.info.title;
      vendor = updateData.info.vendor;
      detailsUrl = updateData.detail.detailsUrl;
      vendorId = updateData.info.idByVendor;
      releaseDate = updateData.info.releaseDate;
      description = updateData.detail.description;
      // Derived from the info's os value by PatchesUtil rather than copied directly.
      product = 
         PatchesUtil.getPatchPlatformInfos(updateData.info.os);
      // Several ids become one comma-separated string, for example {"A","B"} gives "A,B". The
      // commons-lang join returns null for a null array.
      cveId = StringUtils.join(updateData.detail.cveId, ID_SEPARATOR);
      bugTraqId = StringUtils.join(updateData.detail.bugtraqId, ID_SEPARATOR);
      complianceReason = statusMessage;
      isRecalled = updateData.info.recalled;
   }
}
