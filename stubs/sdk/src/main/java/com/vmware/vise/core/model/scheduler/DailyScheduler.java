// Stand-in for the web client host SDK type, members the project calls only.
package com.vmware.vise.core.model.scheduler;

/**
 * Runs a task every interval days.
 */
public class DailyScheduler extends Scheduler {
   public int interval;
   public int hour;
   public int minute;
}
