// Stand-in for the integrity server SDK type, members the project calls only.
package com.vmware.vim.binding.integrity;

import java.util.Calendar;

/**
 * Runs every interval months on the given day at the given time.
 */
public class MonthlyByDayScheduler extends Scheduler {
   public int interval;
   public int minute;
   public int hour;
   public int day;

   public MonthlyByDayScheduler() {
   }

   public MonthlyByDayScheduler(Calendar activeTime, Calendar expireTime, int interval, int minute,
         int hour, int day) {
      super(activeTime, expireTime);
      this.interval = interval;
      this.minute = minute;
      this.hour = hour;
      this.day = day;
   }

   public int getInterval() {
      return interval;
   }
}
