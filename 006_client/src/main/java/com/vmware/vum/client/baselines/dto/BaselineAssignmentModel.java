/*
 * Baseline data plus a flag for whether it is assigned.
 */
package com.vmware.vum.client.baselines.dto;

public class BaselineAssignmentModel extends BaselineModel {

   public boolean assigned;
}
