/*
 * Detach request: one baseline id and a mutable list of entity ids.
 */
package com.vmware.vum.client.baselines.dto;

import java.util.ArrayList;
import java.util.List;

public class DetachBaselineSpec {

   public List<String> entityIds = new ArrayList<String>();

   public int baselineId;
}
