// Stand-in for the integrity server SDK type, members the project calls only.
package com.vmware.vim.binding.integrity;

/**
 * Runs a task on a weekday of a week of the month.
 */
public class MonthlyByWeekdayScheduler extends Scheduler {
   public int interval;
   public int minute;
   public int hour;
   public WeekOfMonth offset;
   public DayOfWeek weekday;

   /**
    * Weeks of the month.
    */
   public enum WeekOfMonth {
      first, second, third, fourth, last
   }

   /**
    * Days of the week.
    */
   public enum DayOfWeek {
      sunday, monday, tuesday, wednesday, thursday, friday, saturday
   }
}
