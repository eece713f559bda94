// Stand-in for the inventory server SDK type, members the project calls only.
package com.vmware.vim.binding.vim.fault;

/**
 * A server fault.
 */
public class AlreadyExists extends VimFault {
}
