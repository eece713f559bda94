/*
 * Summarizes VM compliance from a tools model and a hardware model set through chained setters.
 * build reports VM baselines only when both models are present, and then takes the earlier of
 * their two last scan times.
 */
package com.vmware.vum.client.util;

import com.vmware.vum.client.compliance.dto.VmComplianceStatsModel;
import com.vmware.vum.client.compliance.dto.VmHardwareComplianceModel;
import com.vmware.vum.client.compliance.dto.VmToolsComplianceModel;

import java.util.Date;

/**
 * Builder for VmComplianceStatsModel instances
 */
public class VmComplianceStatsModelBuilder {

   private VmToolsComplianceModel toolsComplianceModel;
   private VmHardwareComplianceModel hardwareComplianceModel;

   public VmComplianceStatsModelBuilder setToolsComplianceModel(VmToolsComplianceModel model) {
      this.toolsComplianceModel = model;
      return this;
   }

   public VmComplianceStatsModelBuilder setHardwareComplianceModel(VmHardwareComplianceModel model) {
      this.hardwareComplianceModel = model;
      return this;
   }

   public VmComplianceStatsModel build() {
      VmComplianceStatsModel result = new VmComplianceStatsModel();

      if (toolsComplianceModel == null || hardwareComplianceModel == null) {
         // VM baselines count only when both models are present
         result.hasVmBaselines = false;
         result.lastScanTime = null;
         return result;
      }

      result.hasVmBaselines = true;
      result.lastScanTime = getLastScanTime();

      return result;
   }

   /**
    * Returns the earlier of the two dates, or whichever one is non-null; when both are null the
    * result is null. For example, tools at 10:00 and hardware at 09:00 gives 09:00. Equal times
    * return the tools date, because before is false for them.
    */
   private Date getLastScanTime() {
      Date lastToolsScan = toolsComplianceModel.lastScanTime;
      Date lastHardwareScan = hardwareComplianceModel.lastScanTime;

      if (lastToolsScan == null) {
         return lastHardwareScan;
      }

      if (lastHardwareScan == null) {
         return lastToolsScan;
      }

      if (lastHardwareScan.before(lastToolsScan)) {
         return lastHardwareScan;
      }

      return lastToolsScan;
   }
}
