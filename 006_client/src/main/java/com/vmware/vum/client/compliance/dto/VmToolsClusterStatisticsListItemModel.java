package com.vmware.vum.client.compliance.dto;

/**
 * Data model used to describe the VM:Tools cluster statistics table items.
 */
public class VmToolsClusterStatisticsListItemModel {

   public String clusterUri;
   public String clusterName;
   /**
    * These are boxed Integers, so any count can be null when not set.
    */
   public Integer vmsForUpgradeCount;
   public Integer vmsCount;
   public Integer vmsUnsupportedCount;
}
