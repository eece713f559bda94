/*
 * Adds a tools status and an auto-update-on-reboot flag to the shared VM details.
 */
package com.vmware.vum.client.compliance.dto;

public class VmToolsComplianceModel extends VmComplianceDetailsModel {

   public VmToolsStatus vmToolsStatus = VmToolsStatus.UNKNOWN;
   public boolean autoUpdateOnReboot = false;

   public VmToolsComplianceModel() {
      super();
   }
}
