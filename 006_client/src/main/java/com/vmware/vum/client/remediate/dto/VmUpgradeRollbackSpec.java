/*
 * Snapshot options taken before a VM upgrade. The boxed types let each field stay null when it is
 * not set.
 */
package com.vmware.vum.client.remediate.dto;

public class VmUpgradeRollbackSpec {
	public String snapshotName;
	public String snapshotDescription;
	public Boolean createSnapshots;
	public Boolean includeMemoryInSnapshots;
	public Integer hoursToKeepSnapshots;
}
