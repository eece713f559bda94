package com.vmware.vum.model;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.data;

/**
 * Holds input parameters for querying Tools upgrade option data.
 *
 */
@data
public class EntityToolsUpgradeOptionQueryParam extends DataObjectImpl {

   /** Serial version. */
   private static final long serialVersionUID = 1L;

   /**
    * Managed object reference of entities for which to create the data for
    * setting Tools upgrades options.
    */
   public ManagedObjectReference[] vms;

}
