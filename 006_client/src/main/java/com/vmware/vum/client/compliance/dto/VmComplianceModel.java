package com.vmware.vum.client.compliance.dto;

/**
 * Compliance details of the selected VM with regard to the attached baseline(s).
 */
public class VmComplianceModel {

   /**
    * All three parts are created eagerly, so none of them is null on a fresh instance.
    */
   public VmHardwareComplianceModel vmHardwareComplianceModel = new VmHardwareComplianceModel();
   public VmToolsComplianceModel vmToolsComplianceModel = new VmToolsComplianceModel();
   public VmComplianceStatsModel vmComplianceStatsModel = new VmComplianceStatsModel();
}
