/*
 * Fluent builder for the per-cluster VM tools statistics model. Each setter stores one value and
 * returns the same builder so calls can be chained. build copies the five stored values into a new
 * model, and any value never set stays null. The builder can be reused: each build call creates a
 * fresh model holding the values current at that moment.
 */
package com.vmware.vum.client.util;

import com.vmware.vum.client.compliance.dto.VmToolsClusterStatisticsListItemModel;

public class VmToolsClusterStatisticsListItemModelBuilder {

   private String clusterUri;
   private String clusterName;
   private Integer vmsCount;
   private Integer vmsForUpgradeCount;
   private Integer vmsUnsupportedCount;

   public VmToolsClusterStatisticsListItemModelBuilder setClusterUri(String clusterUri) {
      this.clusterUri = clusterUri;
      return this;
   }

   public VmToolsClusterStatisticsListItemModelBuilder setClusterName(String clusterName) {
      this.clusterName = clusterName;
      return this;
   }

   public VmToolsClusterStatisticsListItemModelBuilder setVmsCount(Integer vmsCount) {
      this.vmsCount = vmsCount;
      return this;
   }

   public VmToolsClusterStatisticsListItemModelBuilder setVmsForUpgradeCount(Integer vmsForUpgradeCount) {
      this.vmsForUpgradeCount = vmsForUpgradeCount;
      return this;
   }

   public VmToolsClusterStatisticsListItemModelBuilder setVmsUnsupportedCount(Integer vmsUnsupportedCount) {
      this.vmsUnsupportedCount = vmsUnsupportedCount;
      return this;
   }

   /**
    * Every call creates a new model, so models built earlier do not change when setters are called
    * afterwards.
    */
   public VmToolsClusterStatisticsListItemModel build() {
      VmToolsClusterStatisticsListItemModel result = new VmToolsClusterStatisticsListItemModel();
      result.clusterUri = clusterUri;
      result.clusterName = clusterName;
      result.vmsCount = vmsCount;
      result.vmsForUpgradeCount = vmsForUpgradeCount;
      result.vmsUnsupportedCount = vmsUnsupportedCount;
      return result;
   }
}
