// Stand-in for the integrity server SDK type, members the project calls only.
package com.vmware.vim.binding.integrity;

/**
 * Options of staging.
 */
public class VcIntegrityStageOption extends VcIntegrityScanOption {
}
