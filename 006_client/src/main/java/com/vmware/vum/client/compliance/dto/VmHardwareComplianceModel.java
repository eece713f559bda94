/*
 * Adds a hardware status to the shared VM compliance details.
 */
package com.vmware.vum.client.compliance.dto;

import com.vmware.vum.client.VmHardwareStatus;

public class VmHardwareComplianceModel extends VmComplianceDetailsModel {

   /**
    * Stays UNKNOWN until a caller sets a status.
    */
   public VmHardwareStatus hardwareStatus = VmHardwareStatus.UNKNOWN;

   public VmHardwareComplianceModel() {
      super();
   }
}
