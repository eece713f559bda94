/*
 * Pairs a container's last scan date with one overall compliance status.
 */
package com.vmware.vum.client.compliance.dto;

import com.vmware.vum.client.BaselineComplianceStatus;

import java.util.Date;

/**
 * Container compliance summary model
 */
public class SummaryComplianceModel {

   public Date lastScanDate;
   /**
    * Starts as COMPLIANT rather than UNKNOWN, while lastScanDate starts null.
    */
   public BaselineComplianceStatus status = BaselineComplianceStatus.COMPLIANT;
}
