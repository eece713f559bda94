// Stand-in for the integrity server SDK type, members the project calls only.
package com.vmware.vim.binding.integrity;

/**
 * Compliance of an entity with an upgrade.
 */
public class UpgradeComplianceStatus extends BasicComplianceStatus {
}
