package com.vmware.vum.model.remediation;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.data;
import com.vmware.vise.core.model.optional;

/**
 * A plain holder that does not extend DataObjectImpl. hostRefs may be omitted; baselineKeys is not
 * marked optional.
 */
@data
public class PatchesForHostsQueryParameter {

   /**
    * List of hosts for which query should be performed.
    */
   @optional
   public ManagedObjectReference[] hostRefs;

   /**
    * List of baseline key for which List of patches should be returned.
    */
   public int[] baselineKeys;
}
