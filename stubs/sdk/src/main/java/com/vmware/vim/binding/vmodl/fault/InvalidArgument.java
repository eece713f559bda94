// Stand-in for the server SDK base type, members the project calls only.
package com.vmware.vim.binding.vmodl.fault;

import com.vmware.vim.binding.vmodl.MethodFault;

/**
 * A server fault.
 */
public class InvalidArgument extends MethodFault {

   public InvalidArgument() {
   }

   public InvalidArgument(String message) {
      super(message);
   }
}
