// Stand-in for the web client host SDK type, members the project calls only.
package com.vmware.vise.vim.commons;

import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

/**
 * Helpers over inventory references.
 */
public class ManagedObjectUtil {
   private static final String VIM_PACKAGE = "com.vmware.vim.binding.vim.";

   public static boolean isOfType(ManagedObjectReference ref, Class<?> type) {
      return ref != null && type.getSimpleName().equals(ref.getType());
   }

   public static boolean isOfType(ManagedObjectReference ref, String type) {
      return ref != null && type.equals(ref.getType());
   }

   /**
    * The inventory type (a com.vmware.vim.binding.vim interface) named by the reference.
    */
   public static Class<?> getType(ManagedObjectReference ref) {
      try {
         return Class.forName(VIM_PACKAGE + ref.getType());
      } catch (ClassNotFoundException e) {
         return null;
      }
   }

   @SuppressWarnings("unchecked")
   public static <T extends ManagedObject> T getManagedObject(ManagedObjectReference ref) {
      return (T) VimSessionUtil.getService(ref.getServerGuid()).getManagedObject(ref);
   }

   public static ManagedObjectReference getRootFolder(String serverGuid) {
      throw new UnsupportedOperationException("Supplied by the web client host.");
   }

   public static boolean isRootFolder(ManagedObjectReference ref) {
      throw new UnsupportedOperationException("Supplied by the web client host.");
   }

   public static boolean isDatacenterFolder(ManagedObjectReference ref) {
      throw new UnsupportedOperationException("Supplied by the web client host.");
   }

   public static boolean isHostFolder(ManagedObjectReference ref) {
      throw new UnsupportedOperationException("Supplied by the web client host.");
   }

   public static boolean isVmFolder(ManagedObjectReference ref) {
      throw new UnsupportedOperationException("Supplied by the web client host.");
   }
}
