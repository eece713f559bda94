// Stand-in for the integrity server SDK type, members the project calls only.
package com.vmware.vim.binding.integrity.fault;

/**
 * A server fault.
 */
public class ConflictedBaselines extends VcIntegrityFault {
}
