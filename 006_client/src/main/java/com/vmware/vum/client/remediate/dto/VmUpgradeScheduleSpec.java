/*
 * Names a scheduled VM upgrade task and gives separate run times for powered-on, powered-off and
 * suspended VMs.
 */
package com.vmware.vum.client.remediate.dto;

import java.util.Date;

public class VmUpgradeScheduleSpec {
	public String taskName;
	public String taskDescription;
	public Date poweredOnVmsTime;
	public Date poweredOffVmsTime;
	public Date suspendedVmsTime;
}
