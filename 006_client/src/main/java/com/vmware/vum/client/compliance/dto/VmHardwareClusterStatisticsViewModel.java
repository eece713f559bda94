/*
 * Bundles a support flag, per-cluster rows and a last scan time for the VM hardware cluster
 * statistics view.
 */
package com.vmware.vum.client.compliance.dto;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * View model for the VM:Hardware cluster statistics.
 */
public class VmHardwareClusterStatisticsViewModel {

   public boolean isVmHardwareSupported;
   /**
    * Starts empty, so an unfilled view has no rows rather than a null list.
    */
   public List<VmHardwareClusterStatisticsListItemModel> items = new ArrayList<VmHardwareClusterStatisticsListItemModel>();
   public Date                                           lastScanTime;
}
