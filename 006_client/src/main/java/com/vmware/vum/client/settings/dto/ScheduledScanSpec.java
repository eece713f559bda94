/*
 * Schedule settings for a scan task, adding the scan model to run.
 */
package com.vmware.vum.client.settings.dto;

import com.vmware.vum.client.compliance.dto.ScanModel;

public class ScheduledScanSpec extends ScheduledTaskSettingsSpec {
	public ScanModel scanModel;
}
