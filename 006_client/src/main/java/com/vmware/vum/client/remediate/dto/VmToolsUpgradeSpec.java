/*
 * Request to upgrade VM tools on an entity and its leaf VMs, with optional schedule and snapshot
 * rollback settings.
 */
package com.vmware.vum.client.remediate.dto;

import java.util.ArrayList;
import java.util.List;

public class VmToolsUpgradeSpec {
	public String entityId;
	public List<String> leafVmIds = new ArrayList<>();
	public VmUpgradeScheduleSpec scheduleSpec;
	public VmUpgradeRollbackSpec rollbackSpec;
}
