package com.vmware.vum.model.upgrade.va;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vise.core.model.data;
import com.vmware.vise.data.common.NameValuePair;

/**
 * VA upgrade selector type.
 * It hold information for currently selected options.
 */
@data
public class VaUpgradeSelectorData extends DataObjectImpl {
   private static final long serialVersionUID = 1L;
   
   /**
    * One chosen pair per level: vendor, then product, then version.
    */
   public NameValuePair vendor;
   public NameValuePair product;
   public NameValuePair version;
}
