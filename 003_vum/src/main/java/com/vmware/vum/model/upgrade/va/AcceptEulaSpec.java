/*
 * Carries a decision to accept or decline the EULA of one VA upgrade, identified by its integer
 * key.
 */
package com.vmware.vum.model.upgrade.va;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vise.core.model.data;

/**
 * VA upgrade eula acceptance data.
 */
@data
public class AcceptEulaSpec extends DataObjectImpl {
   private static final long serialVersionUID = 1L;
   
   public int vaUpgradeKey;
   public boolean accept;
   
}
