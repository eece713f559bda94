package com.vmware.vum.model.remediation;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vise.core.model.data;

/**
 * Both flags are boxed Booleans, so an unset value is null rather than false.
 */
@data
public class BaselineGroupAndTypeSpec extends DataObjectImpl {

   private static final long serialVersionUID = 1L;

   /**
    * Boolean determining if filtering Baselines by compliance is needed.
    */
   public Boolean isFilteringRequired;

   /**
    * Remediate Host or not.
    */
   public Boolean isHostRemediation;
}
