package com.vmware.vum.client.compliance.dto;

/**
 * Non compliant stats for each cluster.
 */
public class NonCompliantClusterStatsModel {

   public String clusterId;
   public String clusterName;
   /**
    * This is a primitive int, so it reads 0 rather than null when unset.
    */
   public int    nonCompliantHostsCount;
}
