/*
 * Turns a ScheduledTaskSettingsSpec (start time, unit string, interval) into one of two scheduler
 * families, vSphere TaskScheduler or update-manager Scheduler, and fills such a spec back from a
 * NewUpdateConfigSpec. Both extract methods run the same steps. They reject a missing start time
 * or unit by logging and returning null, then build a UTC Calendar from the start time. Finally
 * they switch on the unit to choose an hourly, daily, weekly or monthly scheduler whose minute,
 * hour and day arguments are read from that calendar. The populate method goes the other way,
 * mapping the scheduler's exact class to the same unit strings and copying its interval.
 */
package com.vmware.vum.client.util;

import com.vmware.vim.binding.integrity.DailyScheduler;
import com.vmware.vim.binding.integrity.HourlyScheduler;
import com.vmware.vim.binding.integrity.MonthlyByDayScheduler;
import com.vmware.vim.binding.integrity.NewUpdateConfigSpec;
import com.vmware.vim.binding.integrity.Scheduler;
import com.vmware.vim.binding.integrity.WeeklyScheduler;
import com.vmware.vim.binding.vim.scheduler.DailyTaskScheduler;
import com.vmware.vim.binding.vim.scheduler.HourlyTaskScheduler;
import com.vmware.vim.binding.vim.scheduler.MonthlyByDayTaskScheduler;
import com.vmware.vim.binding.vim.scheduler.TaskScheduler;
import com.vmware.vim.binding.vim.scheduler.WeeklyTaskScheduler;
import com.vmware.vum.client.settings.dto.ScheduledTaskSettingsSpec;

import java.util.Calendar;
import java.util.TimeZone;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class creates TaskSchedulers from a given ScheduledTaskSettingsSpec object
 */
public final class TaskSchedulerFactory {

   private static final Log LOG    = LogFactory.getLog(TaskSchedulerFactory.class);
   /**
    * These unit strings are matched exactly and case-sensitively by both switches. The populate
    * method writes the same strings back, so a spec filled from a scheduler can be extracted
    * again.
    */
   private static final String HOURS = "hours";
   private static final String DAYS = "days";
   private static final String WEEKS = "weeks";
   private static final String MONTHS = "months";

   /**
    * All members are static, so no instance is ever needed.
    */
   private TaskSchedulerFactory() {
   }

   /**
    * Extract vSphere scheduler
    */
   public static TaskScheduler extractScheduler(ScheduledTaskSettingsSpec spec) {
      // This stays null when the unit matches no case, so callers get null for any unusable spec.
      TaskScheduler result = null;

      if (spec.startAtTime == null) {
         LOG.error("Empty start time for scheduled task:" + spec.taskName);
         return null;
      }
      // This check is required because a switch on a null String throws a NullPointerException.
      if (spec.everyUnit == null) {
         LOG.error("Empty time unit for scheduled task:" + spec.taskName);
         return null;
      }

      // Get start time
      final Calendar startAt = Calendar.getInstance();
      startAt.setTime(spec.startAtTime);
      // The time zone is set after the instant, so the instant is kept while every later get()
      // reads fields in UTC. For example, a start of 14:30 at UTC+2 gives HOUR_OF_DAY 12 and
      // MINUTE 30. Day fields can shift across midnight as well.
      startAt.setTimeZone(TimeZone.getTimeZone("UTC")); // Important!
   
      switch (spec.everyUnit) {
         case HOURS:
            // Hourly scheduling needs only the minute of the start, repeated every everyValue
            // hours.
            result = new HourlyTaskScheduler(startAt,null,spec.everyValue,startAt.get(Calendar.MINUTE));
            break;
         case DAYS:
            result =
                  new DailyTaskScheduler(startAt,
                                         null,
                                         spec.everyValue,
                                         startAt.get(Calendar.MINUTE),
                                         startAt.get(Calendar.HOUR_OF_DAY));
            break;
         case WEEKS:
            // Exactly one weekday flag ends up true: the UTC weekday of the start. For example,
            // Wednesday 23:30 at UTC-2 is Thursday 01:30 UTC, so only the Thursday flag is set.
            final int dayOfWeek = startAt.get(Calendar.DAY_OF_WEEK);
            result =
                  new WeeklyTaskScheduler(startAt,
                                          null,
                                          spec.everyValue,
                                          startAt.get(Calendar.MINUTE),
                                          startAt.get(Calendar.HOUR_OF_DAY),
                                          dayOfWeek == Calendar.SUNDAY,
                                          dayOfWeek == Calendar.MONDAY,
                                          dayOfWeek == Calendar.TUESDAY,
                                          dayOfWeek == Calendar.WEDNESDAY,
                                          dayOfWeek == Calendar.THURSDAY,
                                          dayOfWeek == Calendar.FRIDAY,
                                          dayOfWeek == Calendar.SATURDAY);
            
            
            break; 
         case MONTHS:
            // The day of the month is also taken in UTC. A start on the 31st yields 31 here.
            result =
                  new MonthlyByDayTaskScheduler(startAt,
                                                null,
                                                spec.everyValue,
                                                startAt.get(Calendar.MINUTE),
                                                startAt.get(Calendar.HOUR_OF_DAY),
                                                startAt.get(Calendar.DAY_OF_MONTH));
            break;

         // An unrecognized unit such as "minutes" is only logged, and the method returns the
         // still-null result.
         default:
            LOG.error("Invalid time unit: " + spec.everyUnit + " for scheduled task: "
                      + spec.taskName);
      }
      return result;
   }

   /**
    * Extract VUM scheduler
    */
   public static Scheduler extractVumScheduler(ScheduledTaskSettingsSpec spec) {
      // This mirrors extractScheduler step for step and differs only in building the
      // update-manager scheduler classes.
      Scheduler result = null;

      if (spec.startAtTime == null) {
         LOG.error("Empty start time for scheduled task:" + spec.taskName);
         return null;
      }
      if (spec.everyUnit == null) {
         LOG.error("Empty time unit for scheduled task:" + spec.taskName);
         return null;
      }

      // Get start time
      Calendar startAt = Calendar.getInstance();
      startAt.setTime(spec.startAtTime);
      // The same UTC conversion applies here, so both families derive identical minute, hour and
      // day values from one spec.
      startAt.setTimeZone(TimeZone.getTimeZone("UTC")); // Important!

      switch (spec.everyUnit) {
         case HOURS:
            result = new HourlyScheduler(startAt,null,spec.everyValue,startAt.get(Calendar.MINUTE));
            break;
         case DAYS:
            result =
                  new DailyScheduler(startAt,
                                         null,
                                         spec.everyValue,
                                         startAt.get(Calendar.MINUTE),
                                         startAt.get(Calendar.HOUR_OF_DAY));
            break;
         case WEEKS:
            final int dayOfWeek = startAt.get(Calendar.DAY_OF_WEEK);
            // As in extractScheduler, only the UTC weekday of the start time is flagged.
            result =
                  new WeeklyScheduler(startAt,
                                          null,
                                          spec.everyValue,
                                          startAt.get(Calendar.MINUTE),
                                          startAt.get(Calendar.HOUR_OF_DAY),
                                          dayOfWeek == Calendar.SUNDAY,
                                          dayOfWeek == Calendar.MONDAY,
                                          dayOfWeek == Calendar.TUESDAY,
                                          dayOfWeek == Calendar.WEDNESDAY,
                                          dayOfWeek == Calendar.THURSDAY,
                                          dayOfWeek == Calendar.FRIDAY,
                                          dayOfWeek == Calendar.SATURDAY);

            break; 
         case MONTHS:
            result =
                  new MonthlyByDayScheduler(startAt,
                                                null,
                                                spec.everyValue,
                                                startAt.get(Calendar.MINUTE),
                                                startAt.get(Calendar.HOUR_OF_DAY),
                                                startAt.get(Calendar.DAY_OF_MONTH));
            break;

         default:
            // Here too, an unknown unit leads to a null return after logging.
            LOG.error("Invalid time unit: " + spec.everyUnit + " for scheduled task: " + spec.taskName);
      }
      return result;

   }

   /**
    * Populate the ScheduledTaskSettingsSpec values from given NewUpdateConfigSpec object
    */
   public static void populateSchedulerValuesFromSpec(NewUpdateConfigSpec spec, ScheduledTaskSettingsSpec result) {
      // Any null input makes this a silent no-op, and result is left exactly as it was.
      if (spec == null || spec.newUpdateScheduler == null || result == null){
         return;
      }
      Scheduler sch = spec.getNewUpdateScheduler();
      // The start time is written before the class is checked. For a scheduler of another class,
      // only startAtTime changes, and everyUnit and everyValue keep their previous values.
      result.startAtTime = sch.activeTime.getTime();
      // The classes are compared exactly, not with instanceof, so a subclass of these schedulers
      // matches no branch.
      Class<? extends Scheduler> schClass = sch.getClass();
      if (schClass == HourlyScheduler.class) {
         result.everyUnit = HOURS;
         result.everyValue = ((HourlyScheduler)sch).getInterval();   
      }
      else if (schClass == DailyScheduler.class) {
         result.everyUnit = DAYS;
         result.everyValue = ((DailyScheduler)sch).getInterval();    
      }
      else if (schClass == WeeklyScheduler.class) {
         result.everyUnit = WEEKS;
         result.everyValue = ((WeeklyScheduler)sch).getInterval();    
      }
      else if (schClass == MonthlyByDayScheduler.class) {          
         result.everyUnit = MONTHS;
         result.everyValue = ((MonthlyByDayScheduler)sch).getInterval();  
      }            
      
   }
}
