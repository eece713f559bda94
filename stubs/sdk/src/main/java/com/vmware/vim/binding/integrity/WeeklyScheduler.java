// Stand-in for the integrity server SDK type, members the project calls only.
package com.vmware.vim.binding.integrity;

import java.util.Calendar;

/**
 * Runs every interval weeks on the flagged days at the given time.
 */
public class WeeklyScheduler extends Scheduler {
   public int interval;
   public int minute;
   public int hour;
   public boolean sunday;
   public boolean monday;
   public boolean tuesday;
   public boolean wednesday;
   public boolean thursday;
   public boolean friday;
   public boolean saturday;

   public WeeklyScheduler() {
   }

   public WeeklyScheduler(Calendar activeTime, Calendar expireTime, int interval, int minute, int hour,
         boolean sunday, boolean monday, boolean tuesday, boolean wednesday, boolean thursday,
         boolean friday, boolean saturday) {
      super(activeTime, expireTime);
      this.interval = interval;
      this.minute = minute;
      this.hour = hour;
      this.sunday = sunday;
      this.monday = monday;
      this.tuesday = tuesday;
      this.wednesday = wednesday;
      this.thursday = thursday;
      this.friday = friday;
      this.saturday = saturday;
   }

   public int getInterval() {
      return interval;
   }
}
