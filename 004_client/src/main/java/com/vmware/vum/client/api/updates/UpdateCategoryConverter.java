package com.vmware.vum.client.api.updates;

import com.vmware.vim.binding.integrity.SoftwareUpdateInfo;
import com.vmware.vum.client.UpdateCategory;

/**
 * Utility class that converts between public API update categories and
 * native equivalents.
 */
public final class UpdateCategoryConverter {

   private UpdateCategoryConverter() {
   }

   /**
    * Converts update categories from public API to native format. 
    * @param categoryArray input update categories in public API format.
    * @return converted update categories in native format.
    */
   public static String[] convert(UpdateCategory[] categoryArray) {
      // Null input gives the same empty array that an ANY entry produces.
      if (categoryArray == null) {
         return new String[0];
      } else {
         String[] result = new String[categoryArray.length];
         // ANY at any index discards entries already converted, e.g. {SECURITY, ANY} yields an
         // empty array.
         for (int i = 0; i < categoryArray.length; i++) {
            // means 'any' category - so return an empty array (means all categories will be returned).
            if (UpdateCategory.ANY.equals(categoryArray[i])) {
               return new String[0];
            }
            // A null element becomes a null entry, because the single-value form returns null for
            // null.
            result[i] = convert(categoryArray[i]);
         }
         return result;
      }
   }

   /**
    * Converts update category from public API to native format.
    * @param category category to convert.
    * @return converted category in native format.
    * @throws IllegalArgumentException if there is no matching native category.
    */
   public static String convert(UpdateCategory category) {
      if (category == null) {
         return null;
      }

      // ANY maps to null here, while the array form returns an empty array for it. The default
      // branch is reached only by a constant that has no case.
      switch (category) {
         case SECURITY:
            return SoftwareUpdateInfo.HostUpdateCategory.SecurityFix.name();
         case BUGFIX:
            return SoftwareUpdateInfo.HostUpdateCategory.BugFix.name();
         case ENHANCEMENT:
            return SoftwareUpdateInfo.HostUpdateCategory.Enhancement.name();
         case RECALL:
            return SoftwareUpdateInfo.HostUpdateCategory.Recall.name();
         case RECALL_FIX:
            return SoftwareUpdateInfo.HostUpdateCategory.RecallFix.name();
         case INFO:
            return SoftwareUpdateInfo.HostUpdateCategory.Info.name();
         case OTHER:
            return SoftwareUpdateInfo.HostUpdateCategory.Misc.name();
         case ANY:
            return null;
         default:
            throw new IllegalArgumentException("Invalid category enum value: " + category);
      }
   }

   /**
    * Converts update categories from native to public API format.
    * @param categoryArray categories in native format.
    * @return converted categories in public API format.
    */
   public static UpdateCategory[] convert(String[] categoryArray) {
      // Null maps back to {ANY}. An empty array stays empty and does not become ANY.
      if (categoryArray == null) {
         return new UpdateCategory[] {UpdateCategory.ANY};
      } else {
         UpdateCategory[] result = new UpdateCategory[categoryArray.length];
         for (int i = 0; i < categoryArray.length; i++) {
            result[i] = convert(categoryArray[i]);
         }
         return result;
      }
   }

   /**
    * Converts update category from native to public API format.
    * @param category category to convert.
    * @return converted category in public API format.
    * @throws IllegalArgumentException if there is no matching public API category.
    */
   public static UpdateCategory convert(String category) {
      if (category == null) {
         return UpdateCategory.ANY;
      }

      // valueOf throws IllegalArgumentException for an unknown or differently cased name before
      // the switch runs.
      SoftwareUpdateInfo.HostUpdateCategory nativeCategory =
            SoftwareUpdateInfo.HostUpdateCategory.valueOf(category);
      switch (nativeCategory) {
         case SecurityFix:
            return UpdateCategory.SECURITY;
         case BugFix:
            return UpdateCategory.BUGFIX;
         case Enhancement:
            return UpdateCategory.ENHANCEMENT;
         case Recall:
            return UpdateCategory.RECALL;
         case RecallFix:
            return UpdateCategory.RECALL_FIX;
         case Info:
            return UpdateCategory.INFO;
         case Misc:
            return UpdateCategory.OTHER;
         default:
            throw new IllegalArgumentException("Invalid native category name: " + category);
      }
   }
}
