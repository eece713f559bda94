// Stand-in for the integrity server SDK type, members the project calls only.
package com.vmware.vim.binding.integrity.fault;

import com.vmware.vim.binding.vim.fault.VimFault;

/**
 * A server fault.
 */
public class VcIntegrityFault extends VimFault {
}
