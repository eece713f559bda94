// Stand-in for the inventory server SDK type, members the project calls only.
package com.vmware.vim.binding.vim.scheduler;

import com.vmware.vim.binding.vmodl.ManagedObject;

/**
 * A scheduled task of the inventory server.
 */
public interface ScheduledTask extends ManagedObject {
   ScheduledTaskInfo getInfo();
}
