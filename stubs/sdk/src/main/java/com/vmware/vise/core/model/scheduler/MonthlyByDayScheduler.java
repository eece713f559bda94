// Stand-in for the web client host SDK type, members the project calls only.
package com.vmware.vise.core.model.scheduler;

/**
 * Runs a task on a day of the month every interval months.
 */
public class MonthlyByDayScheduler extends Scheduler {
   public int interval;
   public int hour;
   public int minute;
   public int day;
}
