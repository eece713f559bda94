// Stand-in for the web client host SDK type, members the project calls only.
package com.vmware.vise.core.model.scheduler;

/**
 * Runs a task on the chosen weekdays every interval weeks.
 */
public class WeeklyScheduler extends Scheduler {
   public int interval;
   public int hour;
   public int minute;
   public boolean monday;
   public boolean tuesday;
   public boolean wednesday;
   public boolean thursday;
   public boolean friday;
   public boolean saturday;
   public boolean sunday;
}
