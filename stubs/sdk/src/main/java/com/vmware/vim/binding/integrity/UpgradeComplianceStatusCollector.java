// Stand-in for the integrity server SDK type, members the project calls only.
package com.vmware.vim.binding.integrity;

/**
 * Collector of upgrade compliance results.
 */
public interface UpgradeComplianceStatusCollector extends DetailedComplianceStatusCollector {

   UpgradeComplianceStatus[] getStatus();
}
