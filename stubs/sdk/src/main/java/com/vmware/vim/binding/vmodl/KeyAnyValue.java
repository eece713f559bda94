// Stand-in for the server SDK base type, members the project calls only.
package com.vmware.vim.binding.vmodl;

/**
 * A key and a value of any type.
 */
public class KeyAnyValue {
   public String key;
   public Object value;

   public String getKey() {
      return key;
   }

   public Object getValue() {
      return value;
   }
}
