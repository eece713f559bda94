// Stand-in for the web client host SDK type, members the project calls only.
package com.vmware.vise.core.model.scheduling;

/**
 * What the user set for a scheduled task; scheduledTask refers to an existing task.
 */
public class ScheduledTaskSpec {
   public String name;
   public String description;
   public Boolean enabled;
   public String notification;
   public Object recurrence;
   public Object scheduledTask;
}
