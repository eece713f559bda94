// Plain stand-in for the inventory server's scheduled task manager and scheduled tasks as managed objects, reached through LocalClient.
package com.vmware.updatemanager.stubs.host;

import com.vmware.vim.binding.vim.scheduler.ScheduledTaskInfo;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fault.ManagedObjectNotFound;

/** The ScheduledTaskManager's tasks or a ScheduledTask's info, as the inventory's properties give them. */
final class ScheduledTaskObjects {
   private final Inventory inventory;
   private final ManagedObjectReference ref;

   ScheduledTaskObjects(Inventory inventory, ManagedObjectReference ref) {
      this.inventory = inventory;
      this.ref = ref;
   }

   public ManagedObjectReference[] getScheduledTask() {
      return (ManagedObjectReference[]) inventory.managedProperty(ref, "scheduledTask");
   }

   public ScheduledTaskInfo getInfo() {
      Object info = inventory.managedProperty(ref, "info");
      if (info == null) {
         throw LocalClient.fault(new ManagedObjectNotFound(), "No scheduled task " + ref);
      }
      return (ScheduledTaskInfo) info;
   }
}
