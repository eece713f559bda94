// Stand-in for the integrity server SDK type, members the project calls only.
package com.vmware.vim.binding.integrity;

/**
 * Options of a scan.
 */
public class VcIntegrityScanOption {
   public boolean targetVm;
}
