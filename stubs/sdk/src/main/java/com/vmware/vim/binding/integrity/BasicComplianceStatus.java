// Stand-in for the integrity server SDK type, members the project calls only.
package com.vmware.vim.binding.integrity;

import com.vmware.vim.binding.vmodl.LocalizableMessage;

/**
 * Compliance state with the reasons behind it.
 */
public class BasicComplianceStatus {
   public LocalizableMessage[] reason;
}
