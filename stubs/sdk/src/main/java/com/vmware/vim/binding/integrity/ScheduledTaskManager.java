// Stand-in for the integrity server SDK type, members the project calls only.
package com.vmware.vim.binding.integrity;

import com.vmware.vim.binding.vim.scheduler.ScheduledTaskSpec;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

/**
 * Creates scheduled tasks on server objects.
 */
public interface ScheduledTaskManager extends ManagedObject {

   ManagedObjectReference create(ManagedObjectReference object, ScheduledTaskSpec spec);

   com.vmware.vim.binding.vim.scheduler.ScheduledTaskInfo get(ManagedObjectReference task);

   void reconfigure(ManagedObjectReference task, ScheduledTaskSpec spec);
}
