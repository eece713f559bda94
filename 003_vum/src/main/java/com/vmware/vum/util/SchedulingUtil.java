/*
 * Converts scheduled-task data between the VUM binding model and the vise platform model, in both
 * directions. buildScheduledTaskInfo merges an update config with optional vim task runtime data
 * into a platform task info, using toPlatformScheduler for the recurrence; buildUpdateConfig goes
 * the other way through toVumScheduler. Each scheduler converter tests its input against seven
 * scheduler kinds in turn, copies the matching fields into a new object of the other model, then
 * copies the active and expire times that every kind shares. Week-of-month and day-of-week values
 * are mapped by name through private switch helpers, and the class keeps no state.
 */
package com.vmware.vum.util;

import com.vmware.vim.binding.integrity.AfterStartupScheduler;
import com.vmware.vim.binding.integrity.DailyScheduler;
import com.vmware.vim.binding.integrity.HourlyScheduler;
import com.vmware.vim.binding.integrity.MonthlyByDayScheduler;
import com.vmware.vim.binding.integrity.MonthlyByWeekdayScheduler;
import com.vmware.vim.binding.integrity.NewUpdateConfigSpec;
import com.vmware.vim.binding.integrity.OnceScheduler;
import com.vmware.vim.binding.integrity.WeeklyScheduler;
import com.vmware.vise.core.model.scheduler.DayOfWeek;
import com.vmware.vise.core.model.scheduler.Scheduler;
import com.vmware.vise.core.model.scheduler.WeekOfMonth;
import com.vmware.vise.core.model.scheduling.ScheduledTaskExecutionInfo;
import com.vmware.vise.core.model.scheduling.ScheduledTaskInfo;
import com.vmware.vise.util.TypeUtil;
import com.vmware.vise.vim.commons.MixedUtil;

import java.util.Calendar;

/**
 * Utility class for converting vum scheduler entities to/from vise scheduler
 * entities.
 */
public class SchedulingUtil {

   /**
    * Returns {@link ScheduledTaskInfo} build out of given
    * {@link NewUpdateConfigSpec} and {@link
    * com.vmware.vim.binding.vim.scheduler.ScheduledTaskInfo}.
    */
   public static ScheduledTaskInfo buildScheduledTaskInfo(NewUpdateConfigSpec config,
      com.vmware.vim.binding.vim.scheduler.ScheduledTaskInfo taskInfo) {
      // The result is filled in two stages: fields from config are always set, and runtime fields
      // are added only when a vim task info is supplied.
      ScheduledTaskInfo platformTaskInfo = new ScheduledTaskInfo();
      // Inherit general data
      platformTaskInfo.name = MixedUtil.unescapeVimEntityNameSpecialChars(config.getName());
      platformTaskInfo.description = config.getDescription();
      platformTaskInfo.enabled = config.enabled;
      platformTaskInfo.notification = config.getEmailNotificationList();
      // Ends up null when the config has no scheduler or one of a kind toPlatformScheduler does
      // not handle.
      platformTaskInfo.recurrence = toPlatformScheduler(config.newUpdateScheduler);

      // Inherit vim task info data, if such is assigned
      if (taskInfo != null) {
         // Stays null when the task has never run, so the platform info then carries no last-run
         // record rather than an empty one.
         ScheduledTaskExecutionInfo lastRunInfo = null;
         if (taskInfo.prevRunTime != null) {
            lastRunInfo  = new ScheduledTaskExecutionInfo();
            // Calendar.getTime() turns the vim Calendar into the Date the platform model stores;
            // the instant is kept.
            lastRunInfo.startTime = taskInfo.prevRunTime.getTime();
            // Mapping the vim task state to an execution state is delegated to the vsphere client
            // SchedulingUtil of the same name.
            lastRunInfo.state = com.vmware.vsphere.client.common.util.SchedulingUtil.toExecutionState(taskInfo.state);
         }
         platformTaskInfo.lastRunInfo = lastRunInfo;

         // When the vim side has no next run time, nextRunTime is left at whatever the new
         // ScheduledTaskInfo holds by default.
         if (taskInfo.nextRunTime != null) {
            platformTaskInfo.nextRunTime = taskInfo.nextRunTime.getTime();
         }
         platformTaskInfo.scheduledTask = taskInfo.scheduledTask;
         platformTaskInfo.lastModifiedUser = taskInfo.lastModifiedUser;
         platformTaskInfo.lastModifiedTime = taskInfo.lastModifiedTime.getTime();
         // The action and task object are each wrapped in a one-element array, matching the
         // array-typed spec and object fields of the platform model.
         platformTaskInfo.spec = new Object[]{taskInfo.action};
         platformTaskInfo.object = new Object[] {
            taskInfo.taskObject
         };
      }
      return platformTaskInfo;
   }

   /**
    * Translates given {@link ScheduledTaskInfo instance} with platform
    * scheduling model into {@link NewUpdateConfigSpec} with VUM scheduling
    * model. If {@link ScheduledTaskInfo#recurrence} doesn't contain vise
    * scheduler then {@link IllegalArgumentException} will be thrown.
    */
   public static NewUpdateConfigSpec buildUpdateConfig(ScheduledTaskInfo taskInfo) {
      // Rejects the input with IllegalArgumentException when recurrence is null or not a vise
      // Scheduler; the cast further down relies on this check.
      if (taskInfo.recurrence == null ||
              !(taskInfo.recurrence instanceof Scheduler)) {
         throw new IllegalArgumentException("Invalid scheduler assigned to " +
                  "input task info.");
      }
      NewUpdateConfigSpec config = new NewUpdateConfigSpec();
      // Enabled flag, description and notification list are copied unchanged; the name is taken as
      // given, with no escaping to mirror the unescape in buildScheduledTaskInfo.
      config.setEnabled(taskInfo.enabled);
      config.setName(taskInfo.name);
      config.setDescription(taskInfo.description);
      // Smart download is always switched on, whatever the input holds.
      config.setUseSmartDownload(true);
      config.setEmailNotificationList(taskInfo.notification);
      // A recognised recurrence becomes the VUM scheduler; an unsupported kind yields null here,
      // and that null is stored in the config.
      com.vmware.vim.binding.integrity.Scheduler vumScheduler =
               SchedulingUtil.toVumScheduler((Scheduler)taskInfo.recurrence );
      config.setNewUpdateScheduler(vumScheduler);
      return config;
   }

   /**
    * Converts the given VUM scheduler into the matching core platform
    * scheduler. Returns null for null or unsupported input.
    */
   public static Scheduler toPlatformScheduler(
            com.vmware.vim.binding.integrity.Scheduler vumScheduler) {
     // A null input returns null at once, so no branch below has to deal with it.
     if (vumScheduler == null) {
         return null;
      }
      // The branches are tried in order and the first type match wins; when none matches this
      // stays null and null is returned.
      Scheduler platformScheduler = null;
      if (TypeUtil.isOfType(vumScheduler, AfterStartupScheduler.class)) {
         AfterStartupScheduler originAfterStartupScheduler =
            (AfterStartupScheduler) vumScheduler;
         com.vmware.vise.core.model.scheduler.AfterStartupScheduler targetAfterStartupScheduler =
             new com.vmware.vise.core.model.scheduler.AfterStartupScheduler();

         // After-startup scheduling carries only a minute value besides the shared active and
         // expire times.
         targetAfterStartupScheduler.minute = originAfterStartupScheduler.minute;

         platformScheduler = targetAfterStartupScheduler;
      } else if (TypeUtil.isOfType(vumScheduler, OnceScheduler.class)) {
         OnceScheduler originOnceScheduler = (OnceScheduler) vumScheduler;
         com.vmware.vise.core.model.scheduler.OnceScheduler targetOnceScheduler =
            new com.vmware.vise.core.model.scheduler.OnceScheduler();

         // runAt is converted from Calendar to Date only when present, so an unset VUM run time
         // stays null on the platform side.
         targetOnceScheduler.runAt = originOnceScheduler.runAt != null ?
                 originOnceScheduler.runAt.getTime() : null;
         platformScheduler = targetOnceScheduler;
      } else if (TypeUtil.isOfType(vumScheduler, HourlyScheduler.class)) {
         HourlyScheduler originHourlyScheduler = (HourlyScheduler) vumScheduler;
         com.vmware.vise.core.model.scheduler.HourlyScheduler targetHourlyScheduler =
            new com.vmware.vise.core.model.scheduler.HourlyScheduler();

         targetHourlyScheduler.interval = originHourlyScheduler.interval;
         targetHourlyScheduler.minute = originHourlyScheduler.minute;
         platformScheduler = targetHourlyScheduler;
      } else if (TypeUtil.isOfType(vumScheduler, DailyScheduler.class)) {
         DailyScheduler originDailyScheduler = (DailyScheduler) vumScheduler;
         com.vmware.vise.core.model.scheduler.DailyScheduler targetDailyScheduler =
            new com.vmware.vise.core.model.scheduler.DailyScheduler();

         targetDailyScheduler.interval = originDailyScheduler.interval;
         targetDailyScheduler.hour = originDailyScheduler.hour;
         targetDailyScheduler.minute = originDailyScheduler.minute;

         platformScheduler = targetDailyScheduler;
      } else if (TypeUtil.isOfType(vumScheduler, WeeklyScheduler.class)) {
         WeeklyScheduler originWeeklyScheduler = (WeeklyScheduler) vumScheduler;
         com.vmware.vise.core.model.scheduler.WeeklyScheduler targetWeeklyScheduler =
            new com.vmware.vise.core.model.scheduler.WeeklyScheduler();

         // Interval, hour, minute and all seven day flags are copied one to one; for example
         // interval 2, hour 3, minute 30 with monday and friday true gives a platform weekly
         // scheduler with exactly those values.
         targetWeeklyScheduler.interval = originWeeklyScheduler.interval;
         targetWeeklyScheduler.hour = originWeeklyScheduler.hour;
         targetWeeklyScheduler.minute = originWeeklyScheduler.minute;
         targetWeeklyScheduler.monday = originWeeklyScheduler.monday;
         targetWeeklyScheduler.tuesday = originWeeklyScheduler.tuesday;
         targetWeeklyScheduler.wednesday = originWeeklyScheduler.wednesday;
         targetWeeklyScheduler.thursday = originWeeklyScheduler.thursday;
         targetWeeklyScheduler.friday = originWeeklyScheduler.friday;
         targetWeeklyScheduler.saturday = originWeeklyScheduler.saturday;
         targetWeeklyScheduler.sunday = originWeeklyScheduler.sunday;
         platformScheduler = targetWeeklyScheduler;
      } else if (TypeUtil.isOfType(vumScheduler, MonthlyByDayScheduler.class)) {
         MonthlyByDayScheduler originMonthlyByDayScheduler = (MonthlyByDayScheduler) vumScheduler;
         com.vmware.vise.core.model.scheduler.MonthlyByDayScheduler targetMonthlyByDayScheduler =
            new com.vmware.vise.core.model.scheduler.MonthlyByDayScheduler();

         targetMonthlyByDayScheduler.interval = originMonthlyByDayScheduler.interval;
         targetMonthlyByDayScheduler.hour = originMonthlyByDayScheduler.hour;
         targetMonthlyByDayScheduler.minute = originMonthlyByDayScheduler.minute;
         targetMonthlyByDayScheduler.day = originMonthlyByDayScheduler.day;
         platformScheduler = targetMonthlyByDayScheduler;
      } else if (TypeUtil.isOfType(vumScheduler, MonthlyByWeekdayScheduler.class)) {
         MonthlyByWeekdayScheduler originMonthlyByWeekdayScheduler =
             (MonthlyByWeekdayScheduler) vumScheduler;
         com.vmware.vise.core.model.scheduler.MonthlyByWeekdayScheduler targetMonthlyByWeekdayScheduler =
            new com.vmware.vise.core.model.scheduler.MonthlyByWeekdayScheduler();

         targetMonthlyByWeekdayScheduler.interval = originMonthlyByWeekdayScheduler.interval;
         targetMonthlyByWeekdayScheduler.hour = originMonthlyByWeekdayScheduler.hour;
         targetMonthlyByWeekdayScheduler.minute = originMonthlyByWeekdayScheduler.minute;
         // The offset and weekday enums differ in type between the two models, so they go through
         // the name-matching helpers below instead of a direct assignment.
         targetMonthlyByWeekdayScheduler.offset =
            toPlatformWeekOfMonth(originMonthlyByWeekdayScheduler.offset);
         targetMonthlyByWeekdayScheduler.weekday =
            toPlatformDayOfWeek(originMonthlyByWeekdayScheduler.weekday);
         platformScheduler = targetMonthlyByWeekdayScheduler;
      }
      // The active and expire times live on the base Scheduler and are copied once here for
      // whichever kind matched; each is converted to a Date only when non-null.
      if (platformScheduler != null) {
         platformScheduler.activeTime = vumScheduler.activeTime != null ?
                 vumScheduler.activeTime.getTime() : null;
         platformScheduler.expireTime = vumScheduler.expireTime != null ?
                 vumScheduler.expireTime.getTime() : null;
      }
      return platformScheduler;
   }

   /**
    * Maps each VUM week-of-month constant to the platform constant of the same name; a null
    * argument throws NullPointerException from the switch.
    */
   private static WeekOfMonth toPlatformWeekOfMonth(MonthlyByWeekdayScheduler.WeekOfMonth weekOfMonth) {
      switch (weekOfMonth) {
      case first:
         return WeekOfMonth.first;
      case second:
         return WeekOfMonth.second;
      case third:
         return WeekOfMonth.third;
      case fourth:
         return WeekOfMonth.fourth;
      case last:
         return WeekOfMonth.last;
      }
      // Reached only for a constant with no case above, which then maps to first.
      return WeekOfMonth.first;
   }

   /**
    * Maps each of the seven VUM day constants to the platform day of the same name; a null
    * argument throws NullPointerException from the switch.
    */
   private static DayOfWeek toPlatformDayOfWeek(MonthlyByWeekdayScheduler.DayOfWeek dayOfWeek) {
      switch (dayOfWeek) {
      case sunday:
         return DayOfWeek.sunday;
      case monday:
         return DayOfWeek.monday;
      case tuesday:
         return DayOfWeek.tuesday;
      case wednesday:
         return DayOfWeek.wednesday;
      case thursday:
         return DayOfWeek.thursday;
      case friday:
         return DayOfWeek.friday;
      case saturday:
         return DayOfWeek.saturday;
      }

      // Any VUM constant with no case above maps to monday.
      return DayOfWeek.monday;
   }

   /**
    * Converts the given core platform scheduler into the matching VUM
    * scheduler. Returns null for null or unsupported input.
    */
   public static com.vmware.vim.binding.integrity.Scheduler toVumScheduler(Scheduler input) {
      // A null platform scheduler gives a null VUM scheduler, mirroring toPlatformScheduler.
      if (input == null) {
         return null;
      }
      // Same branch order as toPlatformScheduler; an unmatched type leaves this null and it is
      // returned as is.
      com.vmware.vim.binding.integrity.Scheduler vumScheduler = null;
      if (TypeUtil.isOfType(input, com.vmware.vise.core.model.scheduler.AfterStartupScheduler.class)) {
         com.vmware.vise.core.model.scheduler.AfterStartupScheduler
         originAfterStartupSchedule = (com.vmware.vise.core.model.scheduler.AfterStartupScheduler) input;
         AfterStartupScheduler targetAfterStartupSchedule = new AfterStartupScheduler();
         targetAfterStartupSchedule.minute = originAfterStartupSchedule.minute;
         vumScheduler = targetAfterStartupSchedule;
      } else if (TypeUtil.isOfType(input, com.vmware.vise.core.model.scheduler.OnceScheduler.class)) {
         com.vmware.vise.core.model.scheduler.OnceScheduler originOnceScheduler =
            (com.vmware.vise.core.model.scheduler.OnceScheduler) input;
         OnceScheduler targetOnceScheduler = new OnceScheduler();
         // A new Calendar is built only when runAt is set; Calendar.getInstance() uses the default
         // time zone and locale, and setTime then fixes the same instant as the Date.
         if (originOnceScheduler.runAt != null) {
            targetOnceScheduler.runAt = Calendar.getInstance();
            targetOnceScheduler.runAt.setTime(originOnceScheduler.runAt);
         }
         vumScheduler = targetOnceScheduler;
      } else if (TypeUtil.isOfType(input, com.vmware.vise.core.model.scheduler.HourlyScheduler.class)) {
         com.vmware.vise.core.model.scheduler.HourlyScheduler originHourlyScheduler =
            (com.vmware.vise.core.model.scheduler.HourlyScheduler) input;
         HourlyScheduler targetHourlyScheduler = new HourlyScheduler();
         targetHourlyScheduler.interval = originHourlyScheduler.interval;
         targetHourlyScheduler.minute = originHourlyScheduler.minute;
         vumScheduler = targetHourlyScheduler;
      } else if (TypeUtil.isOfType(input, com.vmware.vise.core.model.scheduler.DailyScheduler.class)) {
         com.vmware.vise.core.model.scheduler.DailyScheduler originDailyScheduler =
            (com.vmware.vise.core.model.scheduler.DailyScheduler) input;
         DailyScheduler targetDailyScheduler = new DailyScheduler();
         targetDailyScheduler.interval = originDailyScheduler.interval;
         targetDailyScheduler.hour = originDailyScheduler.hour;
         targetDailyScheduler.minute = originDailyScheduler.minute;
         vumScheduler = targetDailyScheduler;
      } else if (TypeUtil.isOfType(input, com.vmware.vise.core.model.scheduler.WeeklyScheduler.class)) {
         com.vmware.vise.core.model.scheduler.WeeklyScheduler originWeeklyScheduler =
            (com.vmware.vise.core.model.scheduler.WeeklyScheduler) input;
         WeeklyScheduler targetWeeklyScheduler = new WeeklyScheduler();
         targetWeeklyScheduler.interval = originWeeklyScheduler.interval;
         targetWeeklyScheduler.hour = originWeeklyScheduler.hour;
         targetWeeklyScheduler.minute = originWeeklyScheduler.minute;
         targetWeeklyScheduler.monday = originWeeklyScheduler.monday;
         targetWeeklyScheduler.tuesday = originWeeklyScheduler.tuesday;
         targetWeeklyScheduler.wednesday = originWeeklyScheduler.wednesday;
         targetWeeklyScheduler.thursday = originWeeklyScheduler.thursday;
         targetWeeklyScheduler.friday = originWeeklyScheduler.friday;
         targetWeeklyScheduler.saturday = originWeeklyScheduler.saturday;
         targetWeeklyScheduler.sunday = originWeeklyScheduler.sunday;
         vumScheduler = targetWeeklyScheduler;
      } else if (TypeUtil.isOfType(input, com.vmware.vise.core.model.scheduler.MonthlyByDayScheduler.class)) {
         com.vmware.vise.core.model.scheduler.MonthlyByDayScheduler originMonthlyByDayScheduler =
            (com.vmware.vise.core.model.scheduler.MonthlyByDayScheduler) input;
         MonthlyByDayScheduler targetMonthlyByDayScheduler = new MonthlyByDayScheduler();
         targetMonthlyByDayScheduler.interval = originMonthlyByDayScheduler.interval;
         targetMonthlyByDayScheduler.hour = originMonthlyByDayScheduler.hour;
         targetMonthlyByDayScheduler.minute = originMonthlyByDayScheduler.minute;
         targetMonthlyByDayScheduler.day = originMonthlyByDayScheduler.day;
         vumScheduler = targetMonthlyByDayScheduler;
      } else if (TypeUtil.isOfType(input, com.vmware.vise.core.model.scheduler.MonthlyByWeekdayScheduler.class)) {
         com.vmware.vise.core.model.scheduler.MonthlyByWeekdayScheduler originMonthlyByWeekdayScheduler =
            (com.vmware.vise.core.model.scheduler.MonthlyByWeekdayScheduler) input;
         MonthlyByWeekdayScheduler targetMonthlyByWeekdayScheduler = new MonthlyByWeekdayScheduler();
         targetMonthlyByWeekdayScheduler.interval = originMonthlyByWeekdayScheduler.interval;
         targetMonthlyByWeekdayScheduler.hour = originMonthlyByWeekdayScheduler.hour;
         targetMonthlyByWeekdayScheduler.minute = originMonthlyByWeekdayScheduler.minute;
         // The platform offset and weekday are mapped back through the VUM-side helpers; the
         // weekday helper turns platform-only values into monday.
         targetMonthlyByWeekdayScheduler.offset = toVumWeekOfMonth(originMonthlyByWeekdayScheduler.offset);
         targetMonthlyByWeekdayScheduler.weekday = toVumDayOfWeek(originMonthlyByWeekdayScheduler.weekday);
         vumScheduler = targetMonthlyByWeekdayScheduler;
      }
      // Each time field gets its own new Calendar set to the Date's instant, so a Date that went
      // through toPlatformScheduler comes back as the same instant; null times leave the VUM
      // fields untouched.
      if (vumScheduler != null) {
         if (input.activeTime != null) {
            vumScheduler.activeTime = Calendar.getInstance();
            vumScheduler.activeTime.setTime(input.activeTime);
         }
         if (input.expireTime != null) {
            vumScheduler.expireTime = Calendar.getInstance();
            vumScheduler.expireTime.setTime(input.expireTime);
         }
      }
      return vumScheduler;
   }

   /**
    * Maps each platform week-of-month constant to the VUM constant of the same name; a constant
    * without a case falls through to first, and a null argument throws NullPointerException from
    * the switch.
    */
   private static MonthlyByWeekdayScheduler.WeekOfMonth toVumWeekOfMonth(
            com.vmware.vise.core.model.scheduler.WeekOfMonth weekOfMonth) {
      switch (weekOfMonth) {
      case first:
         return MonthlyByWeekdayScheduler.WeekOfMonth.first;
      case second:
         return MonthlyByWeekdayScheduler.WeekOfMonth.second;
      case third:
         return MonthlyByWeekdayScheduler.WeekOfMonth.third;
      case fourth:
         return MonthlyByWeekdayScheduler.WeekOfMonth.fourth;
      case last:
         return MonthlyByWeekdayScheduler.WeekOfMonth.last;
      }
      return MonthlyByWeekdayScheduler.WeekOfMonth.first;
   }

   /**
    * Maps each platform day constant to the VUM day of the same name; a null argument throws
    * NullPointerException from the switch.
    */
   private static MonthlyByWeekdayScheduler.DayOfWeek toVumDayOfWeek(
            com.vmware.vise.core.model.scheduler.DayOfWeek dayOfWeek) {
      switch (dayOfWeek) {
      case sunday:
         return MonthlyByWeekdayScheduler.DayOfWeek.sunday;
      case monday:
         return MonthlyByWeekdayScheduler.DayOfWeek.monday;
      case tuesday:
         return MonthlyByWeekdayScheduler.DayOfWeek.tuesday;
      case wednesday:
         return MonthlyByWeekdayScheduler.DayOfWeek.wednesday;
      case thursday:
         return MonthlyByWeekdayScheduler.DayOfWeek.thursday;
      case friday:
         return MonthlyByWeekdayScheduler.DayOfWeek.friday;
      case saturday:
         return MonthlyByWeekdayScheduler.DayOfWeek.saturday;
      }

      // weekday, weekendDay and any other value fall back to monday
      return MonthlyByWeekdayScheduler.DayOfWeek.monday;
   }
}
