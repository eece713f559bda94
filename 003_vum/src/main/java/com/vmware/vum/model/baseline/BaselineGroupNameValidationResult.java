/*
 * Result of a baseline group name check: a validity flag and a message.
 */
package com.vmware.vum.model.baseline;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vise.core.model.data;

@data
public class BaselineGroupNameValidationResult extends DataObjectImpl {
   private static final long serialVersionUID = 1L;

   /**
    * Primitive boolean, so it reads false when never set.
    */
   public boolean isNameValid;
   public String invalidErrorMessage;
}
