/*
 * Holds a baseline group definition: name, description, an optional boxed upgrade baseline id,
 * patch and extension baseline id lists, and content versions; the collections start empty rather
 * than null.
 */
package com.vmware.vum.client.baselineGroups.dto;

import java.util.Collections;
import java.util.List;

public class CreateBaselineGroupModel {

	public String name;

	public String description;

	public Integer upgradeBaselineId;

	/**
	 * Collections.emptyList is immutable, so a caller must assign a new list here instead of
	 * adding to the default.
	 */
	public List<Integer> patchBaselineIds = Collections.emptyList();

	public List<Integer> extensionBaselineIds = Collections.emptyList();

	public String[] contentVersions = new String[0];
}
