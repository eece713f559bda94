package com.vmware.vum.client.compliance.dto;

import java.util.Date;

/**
 * Summary information about VM compliance statistics in a cluster or folder.
 */
public class VmComplianceStatsModel {

   /**
    * These stay false and null until VM baselines and a scan time are known.
    */
   public boolean hasVmBaselines  = false;
   public Date     lastScanTime   = null;
}
