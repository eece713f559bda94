// Stand-in for the integrity server SDK type, members the project calls only.
package com.vmware.vim.binding.integrity;

import com.vmware.vim.binding.vmodl.ManagedObject;

/**
 * A server-side collector of detailed compliance results; removed when no longer needed.
 */
public interface DetailedComplianceStatusCollector extends ManagedObject {

   void remove();
}
