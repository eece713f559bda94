/*
 * Declares no fields beyond serialVersionUID; any content it carries is inherited from
 * DataObjectImpl.
 */
package com.vmware.vum.model.baseline;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vise.core.model.data;

@data
public class DeleteBaselineGroupSpec extends DataObjectImpl {
   private static final long serialVersionUID = 1L;
}
