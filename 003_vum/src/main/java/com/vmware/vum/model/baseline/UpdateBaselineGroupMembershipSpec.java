/*
 * Lists baseline keys to add to and remove from a group; both arrays are flagged @optional and
 * stay null until assigned.
 */
package com.vmware.vum.model.baseline;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vise.core.model.data;
import com.vmware.vise.core.model.optional;

@data
public class UpdateBaselineGroupMembershipSpec extends DataObjectImpl {
   private static final long serialVersionUID = 1L;

   @optional
   public int[] baselinesToAdd;

   @optional
   public int[] baselinesToRemove;
}
