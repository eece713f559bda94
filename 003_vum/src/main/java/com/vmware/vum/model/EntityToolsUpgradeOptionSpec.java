package com.vmware.vum.model;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.integrity.EntityToolsUpgradeOption;
import com.vmware.vise.core.model.data;

/**
 * Contains Tools upgrade option specification data.
 *
 */
@data
public class EntityToolsUpgradeOptionSpec extends DataObjectImpl {

   /** Serial version. */
   private static final long serialVersionUID = 1L;

   /**
    * Upgrade options to be set to managed entities.
    */
   public EntityToolsUpgradeOption[] upgradeOptions;

}
