/*
 * Declares no fields; its @data annotation comes from com.vmware.vim.binding.vmodl rather than
 * com.vmware.vise.core.model.
 */
package com.vmware.vum.model.notifiations;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vmodl.data;

@data
public class CheckNotificatonsSpec extends DataObjectImpl {
   private static final long serialVersionUID = 1L;
}
