package com.vmware.vum.model;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.data;

/**
 * Data object for holding specifications for attaching baselines and baseline groups.
 */
@data
public class AttachSpec extends DataObjectImpl {

   /** Serial version. */
   private static final long serialVersionUID = 1L;

   public ManagedObjectReference managedEntity;

   /**
    * Baseline and baseline group ids are plain int keys, matching the int key fields of the data
    * objects.
    */
   public int[] baselineIds;

   public int[] baselineGroupIds;

}
