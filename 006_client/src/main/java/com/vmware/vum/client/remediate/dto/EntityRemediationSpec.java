/*
 * Extends the staging request with an update filter, an optional schedule with task name and
 * description, and two switches for host installation. All of these are carried as public fields.
 */
package com.vmware.vum.client.remediate.dto;

import java.util.Date;

public class EntityRemediationSpec extends EntityStagingSpec {
   /**
    * Defaults to SOFTWARE, so a caller that never sets the filter leaves firmware out.
    */
   public EntityRemediationFilter filter = EntityRemediationFilter.SOFTWARE;
   public Date scheduleAt;
   public String scheduleTaskName;
   public String scheduleTaskDescription;
   public boolean checkHostHealthAfterInstallation;
   public boolean allowQuickBoot;
}
