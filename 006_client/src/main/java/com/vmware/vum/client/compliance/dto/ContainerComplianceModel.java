package com.vmware.vum.client.compliance.dto;

import java.util.ArrayList;
import java.util.List;

/**
 * Compliance of the selected container (cluster or folder) with regard to the attached baselines
 * and baseline groups.
 */
public class ContainerComplianceModel {
   // List of attached baselines(direct or inherited from parent container).
   public List<AttachedBaselineModel> attachedBaselines = new ArrayList<AttachedBaselineModel>();
   /**
    * Created eagerly, so the counts read as zero instead of null when no host stats are set.
    */
   public HostComplianceStatsModel hostStats = new HostComplianceStatsModel();
}
