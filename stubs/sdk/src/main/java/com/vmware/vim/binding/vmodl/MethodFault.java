// Stand-in for the server SDK base type, members the project calls only.
package com.vmware.vim.binding.vmodl;

/**
 * A server fault.
 */
public class MethodFault extends RuntimeException {
   private String message;

   public MethodFault() {
   }

   public MethodFault(String message) {
      this.message = message;
   }

   public void setMessage(String message) {
      this.message = message;
   }

   @Override
   public String getMessage() {
      return message;
   }
}
