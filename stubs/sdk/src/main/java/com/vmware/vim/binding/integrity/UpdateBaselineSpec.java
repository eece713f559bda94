// Stand-in for the integrity server SDK type, members the project calls only.
package com.vmware.vim.binding.integrity;

/**
 * Definition of a patch or extension baseline.
 */
public class UpdateBaselineSpec extends BaselineSpec {
   public BaselineSoftwareUpdates updates;
}
