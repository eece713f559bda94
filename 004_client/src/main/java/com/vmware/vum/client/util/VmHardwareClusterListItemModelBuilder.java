/*
 * Collects the cluster URI, name, VM count and count of VMs for upgrade through chained setters,
 * then copies them unchanged into a new VmHardwareClusterStatisticsListItemModel on build.
 */
package com.vmware.vum.client.util;

import com.vmware.vum.client.compliance.dto.VmHardwareClusterStatisticsListItemModel;

/**
 * Builder for VmHardwareClusterStatisticsListItemModel instances.
 */
public class VmHardwareClusterListItemModelBuilder {

   private String clusterUri;
   private String clusterName;
   private int vmsCount;
   private int vmsForUpgradeCount;

   public VmHardwareClusterListItemModelBuilder setClusterUri(String clusterUri) {
      this.clusterUri = clusterUri;
      return this;
   }

   public VmHardwareClusterListItemModelBuilder setClusterName(String clusterName) {
      this.clusterName = clusterName;
      return this;
   }

   public VmHardwareClusterListItemModelBuilder setVmsCount(int vmsCount) {
      this.vmsCount = vmsCount;
      return this;
   }

   public VmHardwareClusterListItemModelBuilder vmsForUpgradeCount(int vmsForUpgradeCount) {
      this.vmsForUpgradeCount = vmsForUpgradeCount;
      return this;
   }

   /**
    * Values are copied as given, with no checks. A setter that is never called leaves null for the
    * strings and 0 for the counts. Each call returns a new model, so one builder can produce
    * several.
    */
   public VmHardwareClusterStatisticsListItemModel build() {
      VmHardwareClusterStatisticsListItemModel result =
            new VmHardwareClusterStatisticsListItemModel();

      result.clusterUri = clusterUri;
      result.clusterName = clusterName;
      result.vmsCount = vmsCount;
      result.vmsForUpgradeCount = vmsForUpgradeCount;

      return result;
   }
}
