/*
 * Per-vCenter lookups: extra scheduled task settings for one task, and endpoint info, whose lookup
 * may throw UpdateManagerException.
 */
package com.vmware.vum.client;

import com.vmware.vum.client.exceptions.UpdateManagerException;
import com.vmware.vum.client.settings.dto.ScheduledTaskSettingsModel;

public interface VumVcService {

   public ScheduledTaskSettingsModel getAdditionalScheduledTaskInfo(String vcId, final String taskId);
   
   VumEndpointInfo extractVumEndpointInfo(String vcId) throws UpdateManagerException;
}
