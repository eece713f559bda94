// Stand-in for the inventory server SDK type, members the project calls only.
package com.vmware.vim.binding.vim.version;

/**
 * Marks the version of the inventory server API a client speaks.
 */
public class version10 {
}
