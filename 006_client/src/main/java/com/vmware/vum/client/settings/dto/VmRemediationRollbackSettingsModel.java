/*
 * Snapshot rollback defaults: whether to take snapshots, how many hours to keep them, or never to
 * delete them.
 */
package com.vmware.vum.client.settings.dto;

public class VmRemediationRollbackSettingsModel {
	public Boolean isCreateSnapshotsEnabled;
	public Integer hoursToKeepSnapshots;
	public Boolean doNotDeleteSnapshots;
}
