// Stand-in for the inventory server SDK type, members the project calls only.
package com.vmware.vim.binding.vim.scheduler;

import com.vmware.vim.binding.vim.action.Action;

/**
 * Definition of a scheduled task.
 */
public class ScheduledTaskSpec {
   public String name;
   public String description;
   public boolean enabled;
   public String notification;
   public TaskScheduler scheduler;
   public Action action;
}
