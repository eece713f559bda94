/*
 * Pairs the managed entity to scan with an UpdateManager scan spec in one data object, with no
 * logic of its own.
 */
package com.vmware.vum.model;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.integrity.UpdateManager;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.data;

/**
 * Data object holding specifications for scan operations.
 */
@data
public class ScanSpec extends DataObjectImpl {

   /** Serial version. */
   private static final long serialVersionUID = 1L;

   public ManagedObjectReference managedEntity;

   public UpdateManager.ScanSpec spec;

}
