// Stand-in for the web client host SDK type, members the project calls only.
package com.vmware.vise.core.model.scheduler;

/**
 * Runs a task the given minutes after startup.
 */
public class AfterStartupScheduler extends Scheduler {
   public int minute;
}
