/*
 * Public-field summary of one host's compliance: attached baselines, overall status, counters and
 * flags. The constructor sets defaults so that a fresh instance reads as compliant with an empty
 * baseline list.
 */
package com.vmware.vum.client.compliance.dto;

import com.vmware.vum.client.BaselineComplianceStatus;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class HostComplianceModel {
	public List<AttachedBaselineModel> attachedBaselines;
	public BaselineComplianceStatus complianceStatus;

	public int unknownBaselines;
	public int nonCompliantBaselines;
	public int patchesToRemediate;
	public int criticalPatchesToRemediate;
	public int securityPatchesToRemediate;

	public boolean hasFirmwareUpdate;

	public boolean containsGroup;

	// Date when compliance was last scanned.
	public Date lastScanDate;

	/**
	 * Without these two assignments, both the list and the status would start as null.
	 */
	public HostComplianceModel() {
		attachedBaselines = new ArrayList<>();
		complianceStatus = BaselineComplianceStatus.COMPLIANT;
	}

}
