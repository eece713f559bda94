/*
 * Plain data returned by the host baseline-group details endpoint, holding public fields and no
 * behaviour.
 */
package com.vmware.vum.client.compliance.dto;

import com.vmware.vum.client.dto.ShortDetailsModel;

import java.util.Collections;
import java.util.List;

public class AttachedBaselineGroupDetailsModel {
	public String name;
	public String description;

	public ShortDetailsModel imageBaselineDetails;
	public ShortDetailsModel firmwareBaselineDetails;

	public List<AttachedBaselineModel> baselines;

	public AttachedImageBaselineModel imageBaseline;
	/**
	 * Starts as an immutable empty list, so assign a new list rather than adding to it.
	 */
	public List<HostComplianceDetailsModel> updates = Collections.emptyList();
}
