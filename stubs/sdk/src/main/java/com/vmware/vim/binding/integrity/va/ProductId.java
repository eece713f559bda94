// Stand-in for the integrity server SDK type, members the project calls only.
package com.vmware.vim.binding.integrity.va;

/**
 * Identifies an appliance product.
 */
public class ProductId {
   public String vendorUuid;
   public String productRid;
}
