// Stand-in for the web client host SDK type, members the project calls only.
package com.vmware.vise.core.model.scheduler;

import java.util.Date;

/**
 * Base of the recurrence kinds of a scheduled task.
 */
public class Scheduler {
   public Date activeTime;
   public Date expireTime;
}
