// Stand-in for the inventory server SDK type, members the project calls only.
package com.vmware.vim.binding.vim;

import com.vmware.vim.binding.vmodl.ManagedObject;

/**
 * A virtual application.
 */
public interface VirtualApp extends ManagedObject {
}
