/*
 * Query for the patches of the given baselines across the given host URIs, optionally including
 * already staged patches.
 */
package com.vmware.vum.client.remediate.dto;

public class PatchesForHostsQueryModel {
	public int[] baselineIds;
	public String[] hostUris;
	public boolean includeStagedPatches;
}
