// Stand-in for the server SDK base type, members the project calls only.
package com.vmware.vim.binding.vmodl;

/**
 * A server-side object called through a reference.
 */
public interface ManagedObject {

   ManagedObjectReference _getRef();
}
