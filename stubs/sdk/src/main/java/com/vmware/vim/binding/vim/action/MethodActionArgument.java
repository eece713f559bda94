// Stand-in for the inventory server SDK type, members the project calls only.
package com.vmware.vim.binding.vim.action;

/**
 * One argument of a method action.
 */
public class MethodActionArgument {
   public Object value;

   public MethodActionArgument() {
   }

   public MethodActionArgument(Object value) {
      this.value = value;
   }
}
