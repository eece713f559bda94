// Stand-in for the integrity server SDK type, members the project calls only.
package com.vmware.vim.binding.integrity;

/**
 * Definition of a baseline.
 */
public class BaselineSpec {
   public String name;
   public String description;
   public String owner;
   public BaselineAttribute attribute;

   public String getName() {
      return name;
   }

   public BaselineAttribute getAttribute() {
      return attribute;
   }

   public String getDescription() {
      return description;
   }

   public String getOwner() {
      return owner;
   }
}
