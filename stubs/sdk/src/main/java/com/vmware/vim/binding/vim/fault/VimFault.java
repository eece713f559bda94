// Stand-in for the inventory server SDK type, members the project calls only.
package com.vmware.vim.binding.vim.fault;

import com.vmware.vim.binding.vmodl.MethodFault;

/**
 * A server fault.
 */
public class VimFault extends MethodFault {
}
