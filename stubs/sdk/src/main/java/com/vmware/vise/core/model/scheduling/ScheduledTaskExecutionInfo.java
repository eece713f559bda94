// Stand-in for the web client host SDK type, members the project calls only.
package com.vmware.vise.core.model.scheduling;

import java.util.Date;

/**
 * One run of a scheduled task.
 */
public class ScheduledTaskExecutionInfo {
   public Date startTime;
   public String state;
}
