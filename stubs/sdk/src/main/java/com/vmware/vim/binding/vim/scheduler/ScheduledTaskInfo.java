// Stand-in for the inventory server SDK type, members the project calls only.
package com.vmware.vim.binding.vim.scheduler;

import com.vmware.vim.binding.vim.TaskInfo;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import java.util.Calendar;

/**
 * A scheduled task with its run times.
 */
public class ScheduledTaskInfo extends ScheduledTaskSpec {
   public Calendar prevRunTime;
   public Calendar nextRunTime;
   public ManagedObjectReference scheduledTask;
   public ManagedObjectReference taskObject;
   public TaskInfo.State state;
   public String lastModifiedUser;
   public Calendar lastModifiedTime;
}
