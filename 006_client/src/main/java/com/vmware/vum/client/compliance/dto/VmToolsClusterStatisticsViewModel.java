/*
 * Bundles a support flag, a scan time and per-cluster rows for the VM tools statistics view.
 */
package com.vmware.vum.client.compliance.dto;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * View model for the VM:Tools cluster statistics.
 */
public class VmToolsClusterStatisticsViewModel {
   public boolean isVmToolsSupported;
   /**
    * Holds the construction time until overwritten, so it is never null.
    */
   public Date lastScanTime = new Date();

   public List<VmToolsClusterStatisticsListItemModel> items = new ArrayList<VmToolsClusterStatisticsListItemModel>();

}
