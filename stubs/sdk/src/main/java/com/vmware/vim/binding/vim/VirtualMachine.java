// Stand-in for the inventory server SDK type, members the project calls only.
package com.vmware.vim.binding.vim;

import com.vmware.vim.binding.vmodl.ManagedObject;

/**
 * A virtual machine.
 */
public interface VirtualMachine extends ManagedObject {

   public enum ConnectionState {
      connected, disconnected
   }
}
