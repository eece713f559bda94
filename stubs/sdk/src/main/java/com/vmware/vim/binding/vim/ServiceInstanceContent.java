// Stand-in for the inventory server SDK type, members the project calls only.
package com.vmware.vim.binding.vim;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

/**
 * References to the managers of an inventory server.
 */
public class ServiceInstanceContent {
   public ManagedObjectReference scheduledTaskManager;
   public ManagedObjectReference extensionManager;

   public ManagedObjectReference getScheduledTaskManager() {
      return scheduledTaskManager;
   }

   public ManagedObjectReference getExtensionManager() {
      return extensionManager;
   }
}
