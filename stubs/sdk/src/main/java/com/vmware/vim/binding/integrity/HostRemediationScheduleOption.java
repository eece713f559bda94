// Stand-in for the integrity server SDK type, members the project calls only.
package com.vmware.vim.binding.integrity;

import java.util.Calendar;

/**
 * Options of host remediation.
 */
public class HostRemediationScheduleOption {
   public String scheduledTaskName;
   public String scheduledTaskDescription;
   public Calendar updateHostTime;
   public String failureAction;
   public String preRemediationPowerAction;
   public Integer retryDelay;
   public Integer numberOfRetries;
   public Boolean allowStatelessRemediation;
   public Boolean evacuateOfflineVMs;
   public Boolean disconnectRemovableDevices;
   public Boolean enableLoadEsx;
   public Boolean disableDpm;
   public Boolean disableHac;
   public Boolean disableFt;
   public Boolean concurrentRemediationInCluster;
   public Integer maxHostsForParallelRemediationInCluster;

   public String getFailureAction() {
      return failureAction;
   }

   public void setFailureAction(String failureAction) {
      this.failureAction = failureAction;
   }

   public String getPreRemediationPowerAction() {
      return preRemediationPowerAction;
   }

   public void setPreRemediationPowerAction(String preRemediationPowerAction) {
      this.preRemediationPowerAction = preRemediationPowerAction;
   }

   public Integer getRetryDelay() {
      return retryDelay;
   }

   public void setRetryDelay(Integer retryDelay) {
      this.retryDelay = retryDelay;
   }

   public Integer getNumberOfRetries() {
      return numberOfRetries;
   }

   public void setNumberOfRetries(Integer numberOfRetries) {
      this.numberOfRetries = numberOfRetries;
   }

   public Boolean getAllowStatelessRemediation() {
      return allowStatelessRemediation;
   }

   public void setAllowStatelessRemediation(Boolean allowStatelessRemediation) {
      this.allowStatelessRemediation = allowStatelessRemediation;
   }

   public Boolean getEvacuateOfflineVMs() {
      return evacuateOfflineVMs;
   }

   public void setEvacuateOfflineVMs(Boolean evacuateOfflineVMs) {
      this.evacuateOfflineVMs = evacuateOfflineVMs;
   }

   public Boolean getDisconnectRemovableDevices() {
      return disconnectRemovableDevices;
   }

   public void setDisconnectRemovableDevices(Boolean disconnectRemovableDevices) {
      this.disconnectRemovableDevices = disconnectRemovableDevices;
   }

   public Boolean getEnableLoadEsx() {
      return enableLoadEsx;
   }

   public void setEnableLoadEsx(Boolean enableLoadEsx) {
      this.enableLoadEsx = enableLoadEsx;
   }

   public Boolean getDisableDpm() {
      return disableDpm;
   }

   public Boolean getDisableHac() {
      return disableHac;
   }

   public Boolean getDisableFt() {
      return disableFt;
   }

   public Boolean getConcurrentRemediationInCluster() {
      return concurrentRemediationInCluster;
   }

   public Integer getMaxHostsForParallelRemediationInCluster() {
      return maxHostsForParallelRemediationInCluster;
   }

   public enum PreRemediationPowerAction {
      DoNotChangeVMsPowerState
   }

   public enum FailureAction {
      FailTask,
      Retry
   }

   public void setDisableDpm(Boolean disableDpm) {
      this.disableDpm = disableDpm;
   }

   public void setDisableHac(Boolean disableHac) {
      this.disableHac = disableHac;
   }

   public void setDisableFt(Boolean disableFt) {
      this.disableFt = disableFt;
   }

   public void setConcurrentRemediationInCluster(Boolean concurrentRemediationInCluster) {
      this.concurrentRemediationInCluster = concurrentRemediationInCluster;
   }
}
