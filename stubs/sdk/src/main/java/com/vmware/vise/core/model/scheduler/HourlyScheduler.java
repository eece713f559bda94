// Stand-in for the web client host SDK type, members the project calls only.
package com.vmware.vise.core.model.scheduler;

/**
 * Runs a task every interval hours.
 */
public class HourlyScheduler extends Scheduler {
   public int interval;
   public int minute;
}
