// Stand-in for the web client host SDK type, members the project calls only.
package com.vmware.vise.vim.commons;

import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.ServiceLoader;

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
    * The inventory type (a com.vmware.vim.binding.vim or vim.scheduler interface) named by the reference.
    */
   public static Class<?> getType(ManagedObjectReference ref) {
      for (String pkg : new String[] { VIM_PACKAGE, VIM_PACKAGE + "scheduler." }) {
         try {
            return Class.forName(pkg + ref.getType());
         } catch (ClassNotFoundException e) {
            // Not in this package.
         }
      }
      return null;
   }

   @SuppressWarnings("unchecked")
   public static <T extends ManagedObject> T getManagedObject(ManagedObjectReference ref) {
      return (T) VimSessionUtil.getService(ref.getServerGuid()).getManagedObject(ref);
   }

   public static ManagedObjectReference getRootFolder(String serverGuid) {
      return host().getRootFolder(serverGuid);
   }

   public static boolean isRootFolder(ManagedObjectReference ref) {
      return host().isRootFolder(ref);
   }

   public static boolean isDatacenterFolder(ManagedObjectReference ref) {
      return host().isDatacenterFolder(ref);
   }

   public static boolean isHostFolder(ManagedObjectReference ref) {
      return host().isHostFolder(ref);
   }

   public static boolean isVmFolder(ManagedObjectReference ref) {
      return host().isVmFolder(ref);
   }

   private static Host host() {
      for (Host host : ServiceLoader.load(Host.class)) {
         return host;
      }
      throw new IllegalStateException("Not supplied by the web client host.");
   }

   /**
    * What the web client host supplies (a ServiceLoader provider of this class).
    */
   public interface Host {
      ManagedObjectReference getRootFolder(String serverGuid);

      boolean isRootFolder(ManagedObjectReference ref);

      boolean isDatacenterFolder(ManagedObjectReference ref);

      boolean isHostFolder(ManagedObjectReference ref);

      boolean isVmFolder(ManagedObjectReference ref);
   }
}
