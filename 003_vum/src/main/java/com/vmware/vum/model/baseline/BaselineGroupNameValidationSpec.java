/*
 * Carries a candidate baseline group name together with a group URI held in excludeBaselineGroup.
 */
package com.vmware.vum.model.baseline;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vise.core.model.data;

import java.net.URI;

@data
public class BaselineGroupNameValidationSpec extends DataObjectImpl {
   private static final long serialVersionUID = 1L;
   public String name;
   public URI excludeBaselineGroup;
}
