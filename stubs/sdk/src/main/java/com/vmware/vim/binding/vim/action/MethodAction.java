// Stand-in for the inventory server SDK type, members the project calls only.
package com.vmware.vim.binding.vim.action;

import com.vmware.vim.binding.impl.vmodl.MethodNameImpl;

/**
 * Action that calls a method with arguments.
 */
public class MethodAction extends Action {
   public MethodNameImpl name;
   public MethodActionArgument[] argument;

   public void setName(MethodNameImpl name) {
      this.name = name;
   }

   public void setArgument(MethodActionArgument[] argument) {
      this.argument = argument;
   }
}
