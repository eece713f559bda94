/*
 * Plain query parameter, outside DataObjectImpl, typed with the integrity binding's nested
 * TargetType and BaselineType instead of strings.
 */
package com.vmware.vum.model.baseline;

import com.vmware.vim.binding.integrity.BaselineAttribute;
import com.vmware.vim.binding.integrity.SoftwareUpdateInfo;
import com.vmware.vise.core.model.data;

@data
public class BaselinesGroupUpgradesQueryParameter {
   public SoftwareUpdateInfo.TargetType targetType;
   public BaselineAttribute.BaselineType baselineType;
}
