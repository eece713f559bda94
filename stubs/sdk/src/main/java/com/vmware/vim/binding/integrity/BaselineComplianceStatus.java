// Stand-in for the integrity server SDK type, members the project calls only.
package com.vmware.vim.binding.integrity;

/**
 * Compliance of an entity with one baseline.
 */
public class BaselineComplianceStatus {
   public int key;
   public String status;

   public enum Status {
      Compliant,
      NotCompliant,
      Incompatible,
      Unknown
   }
}
