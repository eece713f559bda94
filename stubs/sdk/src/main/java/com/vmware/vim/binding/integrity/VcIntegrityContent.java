// Stand-in for the integrity server SDK type, members the project calls only.
package com.vmware.vim.binding.integrity;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

/**
 * References to the server's managers and the server's API version.
 */
public class VcIntegrityContent {
   public String apiVersion;
   public ManagedObjectReference sessionManager;
   public ManagedObjectReference updateManager;
   public ManagedObjectReference upgradeReleaseManager;
   public ManagedObjectReference upgradeProductManager;
   public ManagedObjectReference optionManager;
   public ManagedObjectReference complianceStatusManager;
   public ManagedObjectReference baselineManager;
   public ManagedObjectReference baselineGroupManager;
   public ManagedObjectReference taskManager;
   public ManagedObjectReference scheduledTaskManager;
   public ManagedObjectReference fileUploadManager;
   public ManagedObjectReference virtApplianceManager;
   public ManagedObjectReference eulaManager;

   public String getApiVersion() {
      return apiVersion;
   }

   public ManagedObjectReference getSessionManager() {
      return sessionManager;
   }

   public ManagedObjectReference getUpdateManager() {
      return updateManager;
   }

   public ManagedObjectReference getUpgradeReleaseManager() {
      return upgradeReleaseManager;
   }

   public ManagedObjectReference getUpgradeProductManager() {
      return upgradeProductManager;
   }

   public ManagedObjectReference getOptionManager() {
      return optionManager;
   }

   public ManagedObjectReference getComplianceStatusManager() {
      return complianceStatusManager;
   }

   public ManagedObjectReference getBaselineManager() {
      return baselineManager;
   }

   public ManagedObjectReference getBaselineGroupManager() {
      return baselineGroupManager;
   }

   public ManagedObjectReference getTaskManager() {
      return taskManager;
   }

   public ManagedObjectReference getScheduledTaskManager() {
      return scheduledTaskManager;
   }

   public ManagedObjectReference getFileUploadManager() {
      return fileUploadManager;
   }

   public ManagedObjectReference getVirtApplianceManager() {
      return virtApplianceManager;
   }

   public ManagedObjectReference getEulaManager() {
      return eulaManager;
   }
}
