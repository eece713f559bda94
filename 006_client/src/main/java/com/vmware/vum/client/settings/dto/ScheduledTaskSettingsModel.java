/*
 * Common scheduled task fields: the on/off state, name, description, email recipient, and the
 * previous and next run times. The boxed enabled flag may be null when unknown.
 */
package com.vmware.vum.client.settings.dto;

import java.util.Date;

public class ScheduledTaskSettingsModel {
	public Boolean enabled;
	public String taskName;
	public String taskDescription;
	public String sendEmailTo;
	public Date previousRunTime;
	public Date nextRunTime;
}
