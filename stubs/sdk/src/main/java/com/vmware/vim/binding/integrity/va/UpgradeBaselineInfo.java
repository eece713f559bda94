// Stand-in for the integrity server SDK type, members the project calls only.
package com.vmware.vim.binding.integrity.va;

import com.vmware.vim.binding.integrity.BaselineInfo;

/**
 * A virtual appliance upgrade baseline.
 */
public class UpgradeBaselineInfo extends BaselineInfo {
}
