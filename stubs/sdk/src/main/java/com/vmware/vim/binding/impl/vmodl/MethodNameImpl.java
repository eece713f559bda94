// Stand-in for the server SDK base type, members the project calls only.
package com.vmware.vim.binding.impl.vmodl;

/**
 * Name of a server method.
 */
public class MethodNameImpl {
   private final String name;

   public MethodNameImpl(String name) {
      this.name = name;
   }

   public String getName() {
      return name;
   }
}
