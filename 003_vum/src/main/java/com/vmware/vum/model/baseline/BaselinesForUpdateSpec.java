/*
 * Names one update by integer key and lists the baseline keys to add and to remove for it.
 */
package com.vmware.vum.model.baseline;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vise.core.model.data;

@data
public class BaselinesForUpdateSpec extends DataObjectImpl {
   private static final long serialVersionUID = 1L;
   public int updateKey;
   public int[] baselinesToAdd;
   public int[] baselinesToRemove;
}
