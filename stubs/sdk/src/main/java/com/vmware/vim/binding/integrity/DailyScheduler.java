// Stand-in for the integrity server SDK type, members the project calls only.
package com.vmware.vim.binding.integrity;

import java.util.Calendar;

/**
 * Runs every interval days at the given time.
 */
public class DailyScheduler extends Scheduler {
   public int interval;
   public int minute;
   public int hour;

   public DailyScheduler() {
   }

   public DailyScheduler(Calendar activeTime, Calendar expireTime, int interval, int minute, int hour) {
      super(activeTime, expireTime);
      this.interval = interval;
      this.minute = minute;
      this.hour = hour;
   }

   public int getInterval() {
      return interval;
   }
}
