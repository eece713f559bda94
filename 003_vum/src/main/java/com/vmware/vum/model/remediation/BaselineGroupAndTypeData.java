package com.vmware.vum.model.remediation;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vise.core.model.data;
import com.vmware.vum.model.RemediationBaselineData;

/**
 * Class representing data object that determine baseline group / baseline type options.
 */
@data
public class BaselineGroupAndTypeData extends DataObjectImpl {

   /**
    * Fixed at 1 so Java serialization does not derive a version from the field list.
    * allowMultipleBaselineSelection starts as true, while the other Boolean flags stay null until
    * set, which is distinct from false.
    */
   private static final long serialVersionUID = 1L;

   /** value / key to refer to to baseline or baseline group */
   public Object key;

   /** display-able name of baseline */
   public String name;

   /** description of baseline or baseline group */
   public String description;

   /** type. Determines baseline group & baseline options */
   public Boolean isBaselineGroup;

   /** type. determines Baseline/BaselineGroup is Category */
   public Boolean isCategory;

   /** determines if baseline category is selected or no */
   public Boolean isSelected;

   /** determines if category contains Multiple or single baseline element(s) */
   public Boolean allowMultipleBaselineSelection = true;

   /** list of baseline groups / baselines that should be in corresponding category */
   public RemediationBaselineData[] baselines;

}
