// Stand-in for the integrity server SDK type, members the project calls only.
package com.vmware.vim.binding.integrity.version.internal;

/**
 * Marks the version of the integrity server API a client speaks.
 */
public class version1 {
}
