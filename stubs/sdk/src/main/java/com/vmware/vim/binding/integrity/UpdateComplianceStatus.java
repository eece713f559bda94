// Stand-in for the integrity server SDK type, members the project calls only.
package com.vmware.vim.binding.integrity;

/**
 * The compliance of an entity with an update.
 */
public class UpdateComplianceStatus extends BasicComplianceStatus {
   public int key;
   public String status;
}
