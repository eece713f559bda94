// Stand-in for the web client host SDK type, members the project calls only.
package com.vmware.vise.vim.tasks;

import com.vmware.vim.binding.vim.TaskInfo;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

/**
 * Follows server tasks.
 */
public interface TaskMonitor {
   /**
    * Waits for the task to end and returns its final info.
    */
   TaskInfo monitorTask(ManagedObjectReference task) throws Exception;
}
