/*
 * Attachable baselines and groups, plus a system-recommended flag defaulting to false.
 */
package com.vmware.vum.client.baselines.dto;

import java.util.Collections;
import java.util.List;

public class AttachableGroupsAndBaselinesModel {

   public boolean hasSystemRecommendedBaselines = false;

   /**
    * Collections.emptyList() is immutable, so assign a new list instead of adding.
    */
   public List<AttachableBaselineModel> baselines = Collections.emptyList();

   public List<AttachableBaselineGroupModel> groups = Collections.emptyList();
}
