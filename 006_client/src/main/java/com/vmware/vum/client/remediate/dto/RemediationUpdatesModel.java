/*
 * Updates that apply to a remediation target: software patches, firmware updates, and a flag for a
 * missing vendor tool.
 */
package com.vmware.vum.client.remediate.dto;

import com.vmware.vum.client.firmware.dto.FirmwareUpdateModel;
import com.vmware.vum.client.patches.dto.PatchModel;

import java.util.Collections;
import java.util.List;

public class RemediationUpdatesModel {
	/**
	 * Both lists start as Collections.emptyList(), which is immutable, so assign a new list rather
	 * than adding to the default.
	 */
	public List<PatchModel> patches = Collections.emptyList();
	public List<FirmwareUpdateModel> firmwareUpdates = Collections.emptyList();
	public boolean isVendorToolMissing;
}
