// Stand-in for the integrity server SDK type, members the project calls only.
package com.vmware.vim.binding.integrity;

import com.vmware.vim.binding.vmodl.ManagedObject;

/**
 * Collects update compliance of entities.
 */
public interface UpdateComplianceStatusCollector extends ManagedObject {
   UpdateComplianceStatus[] getStatus();

   void remove();
}
