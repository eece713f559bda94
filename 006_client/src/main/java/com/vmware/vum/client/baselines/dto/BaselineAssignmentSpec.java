/*
 * Baseline ids to add and remove; both default to empty arrays.
 */
package com.vmware.vum.client.baselines.dto;

public class BaselineAssignmentSpec {

   public int[] baselinesToAdd = new int[0];

   public int[] baselinesToRemove = new int[0];
}
