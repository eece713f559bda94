package com.vmware.vum.client.compliance.dto;

import com.vmware.vum.client.BaselineComplianceStatus;

import java.util.Date;

/**
 * Firmware compliance of the host with regard to Firmware baseline.
 */

public class FirmwareComplianceStatusModel {
   /**
    * Neither field has a default, so both are null until set.
    */
   public BaselineComplianceStatus complianceStatus;
   public Date lastModifiedDate;
}
