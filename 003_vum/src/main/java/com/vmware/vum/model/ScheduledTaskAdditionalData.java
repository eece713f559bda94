/*
 * Serializable data object that carries one untyped value in its public action field.
 */
package com.vmware.vum.model;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vise.core.model.data;

@data
public class ScheduledTaskAdditionalData extends DataObjectImpl {

   private static final long serialVersionUID = 1L;
   public Object action;
}
