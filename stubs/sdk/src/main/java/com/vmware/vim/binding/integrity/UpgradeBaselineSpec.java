// Stand-in for the integrity server SDK type, members the project calls only.
package com.vmware.vim.binding.integrity;

/**
 * Definition of an upgrade baseline.
 */
public class UpgradeBaselineSpec extends BaselineSpec {
}
