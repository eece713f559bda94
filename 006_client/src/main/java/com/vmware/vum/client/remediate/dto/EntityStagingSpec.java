/*
 * Request naming the entity to stage updates on, its leaf entities, the baselines involved and the
 * content they carry. Remediation requests extend this class.
 */
package com.vmware.vum.client.remediate.dto;

import com.vmware.vum.client.BaselineContent;

import java.util.ArrayList;
import java.util.List;

public class EntityStagingSpec {
   public int id;
   public BaselineContent content;
   public String entityId;
   /**
    * Starts as an empty mutable list, so callers can add leaf ids without a null check.
    */
   public List<String> leafEntityIds = new ArrayList<>();
   public int[] baselineIds;
   public BaselineRemediationSpec[] baselineSpecs;
}
