/*
 * Request carrying only the name for a duplicated baseline.
 */
package com.vmware.vum.client.baselines.dto;

public class DuplicateBaselineSpec {

   public String name;
}
