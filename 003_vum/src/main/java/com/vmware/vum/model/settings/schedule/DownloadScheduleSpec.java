package com.vmware.vum.model.settings.schedule;

import com.vmware.vise.core.model.data;
import com.vmware.vise.core.model.scheduling.ScheduledTaskInfo;

/**
 * Spec representing arguments that are expected on rescheduling patches download jobs
 */
@data
public class DownloadScheduleSpec extends ScheduledTaskInfo {
}
