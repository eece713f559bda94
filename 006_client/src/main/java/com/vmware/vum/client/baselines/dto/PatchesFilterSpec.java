/*
 * Baseline and group id filters; unlike the other specs, both arrays default to null.
 */
package com.vmware.vum.client.baselines.dto;

public class PatchesFilterSpec {

   public int[] baselineIds;

   public int[] baselineGroupIds;

}
