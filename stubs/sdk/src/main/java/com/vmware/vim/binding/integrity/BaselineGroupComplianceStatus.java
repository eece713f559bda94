// Stand-in for the integrity server SDK type, members the project calls only.
package com.vmware.vim.binding.integrity;

/**
 * Compliance of an entity with one baseline group.
 */
public class BaselineGroupComplianceStatus {
   public int key;
   public String status;
}
