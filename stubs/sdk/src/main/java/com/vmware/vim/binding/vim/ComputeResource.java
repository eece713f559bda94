// Stand-in for the inventory server SDK type, members the project calls only.
package com.vmware.vim.binding.vim;

import com.vmware.vim.binding.vmodl.ManagedObject;

/**
 * A compute resource (a cluster or a standalone host).
 */
public interface ComputeResource extends ManagedObject {
}
