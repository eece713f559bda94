package com.vmware.vum.model;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.data;

/**
 * Data object holding a specification of a baseline.
 */
@data
public class BaselineSpec extends DataObjectImpl {

   /** Serial version. */
   private static final long serialVersionUID = 1L;

   /**
    * Written fully qualified because this class has the same simple name as the binding type.
    */
   public com.vmware.vim.binding.integrity.BaselineSpec spec;

   /** A reference to the managed object related to the baseline. */
   public ManagedObjectReference moRef;
}
