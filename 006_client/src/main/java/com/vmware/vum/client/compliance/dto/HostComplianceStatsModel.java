package com.vmware.vum.client.compliance.dto;

import java.util.Date;

/**
 * Compliance statuses of all hosts in the container with regard to the attached baselines/group.
 */
public class HostComplianceStatsModel {

   /**
    * These are host counts per status, all starting at 0, and lastScanDate starts as null.
    */
   public int   compliant           = 0;
   public int   nonCompliant        = 0;
   public int   incompatible        = 0;
   public int   unknown             = 0;
   public int   nonCompliantFirmware = 0;
   public Date lastScanDate        = null;
}
