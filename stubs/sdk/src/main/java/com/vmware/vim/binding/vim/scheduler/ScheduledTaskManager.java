// Stand-in for the inventory server SDK type, members the project calls only.
package com.vmware.vim.binding.vim.scheduler;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.ManagedObject;

/**
 * The scheduled tasks of the inventory server.
 */
public interface ScheduledTaskManager extends ManagedObject {
   ManagedObjectReference[] getScheduledTask();
}
