// Stand-in for the web client host SDK type, members the project calls only.
package com.vmware.vise.core.model.scheduling;

import java.util.Date;

/**
 * A scheduled task and its state.
 */
public class ScheduledTaskInfo extends ScheduledTaskSpec {
   public ScheduledTaskExecutionInfo lastRunInfo;
   public Date nextRunTime;
   public String lastModifiedUser;
   public Date lastModifiedTime;
   public Object[] spec;
   public Object[] object;
}
