// Stand-in for the integrity server SDK type, members the project calls only.
package com.vmware.vim.binding.integrity;

/**
 * A host upgrade baseline.
 */
public class HostUpgradeBaselineInfo extends BaselineInfo {
}
