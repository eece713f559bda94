// Plain stand-in for the web client host's typed transport of a scheduled task's recurrence in the data service's JSON.
package com.vmware.updatemanager.stubs.host;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.scheduler.AfterStartupScheduler;
import com.vmware.vise.core.model.scheduler.DailyScheduler;
import com.vmware.vise.core.model.scheduler.HourlyScheduler;
import com.vmware.vise.core.model.scheduler.MonthlyByDayScheduler;
import com.vmware.vise.core.model.scheduler.MonthlyByWeekdayScheduler;
import com.vmware.vise.core.model.scheduler.OnceScheduler;
import com.vmware.vise.core.model.scheduler.WeeklyScheduler;

/** Mix-in of ScheduledTaskSpec: its recurrence is a scheduler named by its "type" (e.g. "DailyScheduler"); scheduledTask a uid. */
abstract class ScheduleRecurrence {
   @JsonTypeInfo(use = JsonTypeInfo.Id.SIMPLE_NAME, property = "type")
   @JsonSubTypes({ @JsonSubTypes.Type(AfterStartupScheduler.class), @JsonSubTypes.Type(OnceScheduler.class),
         @JsonSubTypes.Type(HourlyScheduler.class), @JsonSubTypes.Type(DailyScheduler.class),
         @JsonSubTypes.Type(WeeklyScheduler.class), @JsonSubTypes.Type(MonthlyByDayScheduler.class),
         @JsonSubTypes.Type(MonthlyByWeekdayScheduler.class) })
   public Object recurrence;
   /** The scheduled task to change, by its uid. */
   @JsonDeserialize(as = ManagedObjectReference.class)
   public Object scheduledTask;
}
