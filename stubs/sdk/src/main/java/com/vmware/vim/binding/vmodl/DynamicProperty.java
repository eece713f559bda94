// Stand-in for the server SDK base type, members the project calls only.
package com.vmware.vim.binding.vmodl;

/**
 * A property name and its value.
 */
public class DynamicProperty {
   public String name;
   public Object val;

   public Object getVal() {
      return val;
   }
}
