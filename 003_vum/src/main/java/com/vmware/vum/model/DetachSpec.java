package com.vmware.vum.model;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.data;

/**
 * Data object holding information about baseline detach operations.
 */
@data
public class DetachSpec extends DataObjectImpl {

   /** Serial version. */
   private static final long serialVersionUID = 1L;

   public ManagedObjectReference[] managedEntities;

   /**
    * A single id is applied across all managedEntities; detachingBaseline tells which kind of id
    * it is.
    */
   public int idToDetach;

   public boolean detachingBaseline;

}
