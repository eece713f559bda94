// Stand-in for the integrity server SDK type, members the project calls only.
package com.vmware.vim.binding.integrity;

/**
 * A patch or extension baseline.
 */
public class UpdateBaselineInfo extends BaselineInfo {
   public int numberOfUpdates;
}
