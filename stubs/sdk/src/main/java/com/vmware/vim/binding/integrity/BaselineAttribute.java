// Stand-in for the integrity server SDK type, members the project calls only.
package com.vmware.vim.binding.integrity;

/**
 * Kind of a baseline: its type, the target type and component, and extra attributes.
 */
public class BaselineAttribute {
   public String type;
   public String targetType;
   public String targetComponent;
   public String[] extraAttribute;

   public String getType() {
      return type;
   }

   public enum BaselineType {
      Patch,
      Extension,
      Upgrade
   }

   public enum Attribute {
      Singleton
   }

   public String getTargetType() {
      return targetType;
   }

   public String getTargetComponent() {
      return targetComponent;
   }
}
