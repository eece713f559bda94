package com.vmware.vum.model.upgrade.va;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vise.core.model.data;
import com.vmware.vise.data.common.NameValuePair;

import java.util.List;
import java.util.Map;

/**
 * VA upgrade options needed for VA upgrades filtering.
 */
@data
public class VaUpgradeOptionsData extends DataObjectImpl {
   private static final long serialVersionUID = 1L;
   
   // The "Any" name value pair.
   public NameValuePair anyVendor;
   /**
    * Counterpart of anyVendor for products. It is a separate field, not an entry in the products
    * or versions maps, so it must be handled apart from those lookups.
    */
   public NameValuePair anyProduct;

   // List of all available vendors.
   public List<NameValuePair> vendors;
   
   // Map of products mapped to key corresponding to the vendor key.
   public Map<String, List<NameValuePair>> products;
   
   // Map of product versions mapped to key corresponding to the product key.
   public Map<String, List<NameValuePair>> versions;
}
