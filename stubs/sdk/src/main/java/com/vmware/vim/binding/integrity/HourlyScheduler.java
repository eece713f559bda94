// Stand-in for the integrity server SDK type, members the project calls only.
package com.vmware.vim.binding.integrity;

import java.util.Calendar;

/**
 * Runs every interval hours at the given minute.
 */
public class HourlyScheduler extends Scheduler {
   public int interval;
   public int minute;

   public HourlyScheduler() {
   }

   public HourlyScheduler(Calendar activeTime, Calendar expireTime, int interval, int minute) {
      super(activeTime, expireTime);
      this.interval = interval;
      this.minute = minute;
   }

   public int getInterval() {
      return interval;
   }
}
