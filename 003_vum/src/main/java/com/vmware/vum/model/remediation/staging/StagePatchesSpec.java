package com.vmware.vum.model.remediation.staging;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.optional;
import com.vmware.vise.core.model.data;

/**
 * baselineKeys is required, while childHostRefs and excludedUpdateIds may be omitted. A null or
 * empty exclusion list excludes nothing from staging.
 */
@data
public class StagePatchesSpec extends DataObjectImpl {

   /**
    * int array of baselines keys IDs that contains staging patches.
    */
   public int[] baselineKeys;

   /**
    * All Target Hosts that are associated to an Shared Repository are represented by this property.
    * 
    * Optional property.
    */
   @optional
   public ManagedObjectReference[] childHostRefs;

   /**
    * This optional property contains excluded patches from staged Imported patches. When null or
    * empty is passed no Patches will be excluded from Patchesthat are staged(if matching criteria
    * is validated).
    * 
    * Optional property.
    */
   @optional
   public int[] excludedUpdateIds;

   private static final long serialVersionUID = 1L;
}
