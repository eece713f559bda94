// Stand-in for the server SDK base type, members the project calls only.
package com.vmware.vim.binding.vmodl.fault;

import com.vmware.vim.binding.vmodl.MethodFault;

/**
 * A server fault.
 */
public class SecurityError extends MethodFault {
}
