/*
 * Display form of one software update, keyed by int. Most fields are strings such as title,
 * severity, vendor and target type, alongside a Calendar release date and two primitive flags for
 * recall and import state.
 */
package com.vmware.vum.model.patches;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vise.core.model.data;
import com.vmware.vise.core.model.optional;

import java.util.Calendar;

@data
public class SoftwareUpdateInfoData extends DataObjectImpl {
   private static final long serialVersionUID = 1L;

   public int key;
   public String title;
   public String platformInfo;
   public Calendar releaseDate;
   public String bundleType;
   public String bundleTypeKey;
   public String severity;
   public String baselineType;
   public String hostUpdateCategory;
   public String installationImpact;
   public String vendor;
   public String idByVendor;
   public String targetType;
   public boolean isRecalled;
   public boolean isAlreadyImported;
   @optional
   public String statusLabel;
   /**
    * Typed Object[], so this declaration does not fix what its elements are.
    */
   @optional
   public Object[] entityStatuses;
}
