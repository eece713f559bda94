/*
 * Result of a baseline name check: a validity flag and a message held in invalidErorMessage.
 */
package com.vmware.vum.model.baseline;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vise.core.model.data;

@data
public class BaselineNameValidationResult extends DataObjectImpl {
   private static final long serialVersionUID = 1L;
   /**
    * Primitive boolean, so it reads false when never set.
    */
   public boolean isNameValid;
   public String invalidErorMessage;
}
