// Stand-in for the inventory/integrity server SDK type, members the project calls only.
package com.vmware.vim.binding.vmodl;

/**
 * A fault of the runtime, not of the request.
 */
public class RuntimeFault extends MethodFault {
}
