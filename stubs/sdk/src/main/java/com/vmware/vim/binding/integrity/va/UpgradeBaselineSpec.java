// Stand-in for the integrity server SDK type, members the project calls only.
package com.vmware.vim.binding.integrity.va;

import com.vmware.vim.binding.integrity.BaselineSpec;

/**
 * The spec of a virtual appliance upgrade baseline.
 */
public class UpgradeBaselineSpec extends BaselineSpec {
   public UpgradeBaselineSelector[] selectors;

   public UpgradeBaselineSelector[] getSelectors() {
      return selectors;
   }
}
