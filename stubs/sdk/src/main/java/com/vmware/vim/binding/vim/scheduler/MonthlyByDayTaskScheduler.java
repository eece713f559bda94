// Stand-in for the inventory server SDK type, members the project calls only.
package com.vmware.vim.binding.vim.scheduler;

import java.util.Calendar;

/**
 * Runs every interval months on the given day at the given time.
 */
public class MonthlyByDayTaskScheduler extends TaskScheduler {
   public int interval;
   public int minute;
   public int hour;
   public int day;

   public MonthlyByDayTaskScheduler() {
   }

   public MonthlyByDayTaskScheduler(Calendar activeTime, Calendar expireTime, int interval,
         int minute, int hour, int day) {
      super(activeTime, expireTime);
      this.interval = interval;
      this.minute = minute;
      this.hour = hour;
      this.day = day;
   }
}
