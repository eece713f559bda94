// Stand-in for the inventory server SDK type, members the project calls only.
package com.vmware.vim.binding.vim.host;

import com.vmware.vim.binding.vmodl.ManagedObject;

/**
 * The host manager of LoadEsx (quick boot).
 */
public interface LoadEsxManager extends ManagedObject {
   boolean queryLoadEsxSupported();
}
