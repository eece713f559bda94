// Stand-in for the integrity server SDK type, members the project calls only.
package com.vmware.vim.binding.integrity.option;

/**
 * One server option.
 */
public class OptionValue {
   public String key;
   public Object value;

   public OptionValue() {
   }

   public OptionValue(String key, Object value) {
      this.key = key;
      this.value = value;
   }
}
