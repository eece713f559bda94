// Stand-in for the server SDK base type, members the project calls only.
package com.vmware.vim.binding.impl.vmodl;

/**
 * Name of a server type.
 */
public class TypeNameImpl {
   private final String name;

   public TypeNameImpl(String name) {
      this.name = name;
   }

   public String getName() {
      return name;
   }
}
