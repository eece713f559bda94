// Stand-in for the inventory server SDK type, members the project calls only.
package com.vmware.vim.binding.vim.scheduler;

import java.util.Calendar;

/**
 * Runs every interval days at the given time.
 */
public class DailyTaskScheduler extends TaskScheduler {
   public int interval;
   public int minute;
   public int hour;

   public DailyTaskScheduler() {
   }

   public DailyTaskScheduler(Calendar activeTime, Calendar expireTime, int interval, int minute,
         int hour) {
      super(activeTime, expireTime);
      this.interval = interval;
      this.minute = minute;
      this.hour = hour;
   }
}
