// Stand-in for the web client host SDK type, members the project calls only.
package com.vmware.vise.core.model.scheduler;

import java.util.Date;

/**
 * Runs a task once.
 */
public class OnceScheduler extends Scheduler {
   public Date runAt;
}
