// Stand-in for the integrity server SDK type, members the project calls only.
package com.vmware.vim.binding.integrity;

/**
 * Label of an enumeration value.
 */
public class VumElementDescription {
   public String key;
   public String label;
}
