/*
 * Adds recurrence to the task settings: a start time and a repeat interval given as a count plus a
 * unit string.
 */
package com.vmware.vum.client.settings.dto;

import java.util.Date;

public class ScheduledTaskSettingsSpec extends ScheduledTaskSettingsModel {
	public Date startAtTime;
	public int everyValue;
	public String everyUnit;
}
