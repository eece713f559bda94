package com.vmware.vum.client.compliance.dto;

/**
 * Data model used to describe the VM:Hardware cluster statistics table items.
 */
public class VmHardwareClusterStatisticsListItemModel {

   public String clusterUri;
   public String clusterName;
   /**
    * These are primitive ints that read 0 when unset, unlike the Integer counts in the VM:Tools
    * item.
    */
   public int vmsForUpgradeCount;
   public int vmsCount;
}
