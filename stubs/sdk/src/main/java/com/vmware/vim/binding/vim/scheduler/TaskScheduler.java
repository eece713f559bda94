// Stand-in for the inventory server SDK type, members the project calls only.
package com.vmware.vim.binding.vim.scheduler;

import java.util.Calendar;

/**
 * When a scheduled task runs.
 */
public class TaskScheduler {
   public Calendar activeTime;
   public Calendar expireTime;

   public TaskScheduler() {
   }

   public TaskScheduler(Calendar activeTime, Calendar expireTime) {
      this.activeTime = activeTime;
      this.expireTime = expireTime;
   }
}
