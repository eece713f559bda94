// Stand-in for the inventory server SDK type, members the project calls only.
package com.vmware.vim.binding.vim.scheduler;

import java.util.Calendar;

/**
 * Runs every interval hours at the given minute.
 */
public class HourlyTaskScheduler extends TaskScheduler {
   public int interval;
   public int minute;

   public HourlyTaskScheduler() {
   }

   public HourlyTaskScheduler(Calendar activeTime, Calendar expireTime, int interval, int minute) {
      super(activeTime, expireTime);
      this.interval = interval;
      this.minute = minute;
   }
}
