/*
 * Holds a baseline definition: name, description, content, upgrade release key, included and
 * excluded update ids, and patch search criteria; only contentVersions has a default, an empty
 * array.
 */
package com.vmware.vum.client.baselines.dto;

import com.vmware.vum.client.BaselineContent;
import com.vmware.vum.client.patches.dto.PatchSearchCriteriaSpec;

public class CreateBaselineModel {

	public String name;

	public String description;

	public BaselineContent content;

	public String upgradeReleaseKey;

	public int[] updateIds;

	public int[] excludeUpdateIds;

	public PatchSearchCriteriaSpec searchCriteria;

	public String[] contentVersions = new String[0];
}
