// Stand-in for the inventory server SDK type, members the project calls only.
package com.vmware.vim.binding.vim.host;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

/**
 * References to the internal managers of a host.
 */
public class InternalConfigManager {
   public ManagedObjectReference loadEsxManager;
}
