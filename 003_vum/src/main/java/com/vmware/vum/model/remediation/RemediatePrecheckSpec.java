package com.vmware.vum.model.remediation;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.data;

/**
 * Class representing entities list for which Remediation precheck will be performed.
 */
@data
public class RemediatePrecheckSpec extends DataObjectImpl {

   /**
    * Collection of remediating entities for which precheck will be performed.
    */
   public ManagedObjectReference[] remediatingEntites;

   /**
    * Declared after the field. Member order has no effect here because the version is fixed at 1.
    */
   private static final long serialVersionUID = 1L;

}
