// Stand-in for the integrity server SDK type, members the project calls only.
package com.vmware.vim.binding.integrity;

import com.vmware.vim.binding.vmodl.LocalizableMessage;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.Calendar;

/**
 * Updates, notifications, scans, staging and remediation. Operations that run on the server
 * return the reference of their task.
 */
public interface UpdateManager extends ManagedObject {

   SoftwareUpdateInfo[] getHostUpdate();

   SoftwareUpdate[] getSoftwareUpdate(int[] keys);

   int[] searchUpdate(SearchSpec spec);

   NotificationInfo[] getNotification();

   PatchRecallDetailInfo getPatchRecallDetailInfo(int notificationKey);

   ManagedObjectReference checkNotifications(ManagedObjectReference entity);

   ManagedObjectReference downloadUpdateSignatures(ManagedObjectReference entity);

   ManagedObjectReference scan(ManagedObjectReference[] entities, ScanSpec spec);

   ManagedObjectReference stage(ManagedObjectReference[] entities, ManagedObjectReference[] leafEntities,
         StageSpec spec);

   ManagedObjectReference remediate(ManagedObjectReference[] entities,
         ManagedObjectReference[] leafEntities, RemediationSpec spec);

   /**
    * The task result is a PrecheckResults.
    */
   ManagedObjectReference remediatePrecheck(ManagedObjectReference[] entities);

   PrecheckResultsSummary getRemediatePrecheckSummary(ManagedObjectReference entity);

   ManagedObjectReference configureToolsUpgradeOption(ManagedObjectReference[] entities,
         RemediationSpec spec);

   public class SearchSpec {
      public String[] vendor;
      public String[] product;
      public String[] severity;
      public String[] hostUpdateCategory;
      public String[] targetType;
      public String[] searchPhrases;
      public Calendar startTime;
      public Calendar endTime;
   }

   public class ScanType {
      public String type;
      public String targetComponent;
   }

   public class ScanSpec {
      public ScanType[] scanTypes;
      public VcIntegrityScanOption option;
   }

   public class StageSpec {
      public int[] baselineId;
      public VcIntegrityStageOption option;
      public int[] excludedUpdateId;
   }

   public class RemediationSpec {
      public int[] baselineId;
      public int[] excludedUpdateId;
      public VcIntegrityRemediateOption option;
   }

   public class RemediateIssuesSummary {
      public int noOfClusterIssues;
      public int noOfVMIssues;
   }

   public class PrecheckResultsSummary {
      public Calendar time;
      public RemediateIssuesSummary blockingIssues;
      public RemediateIssuesSummary nonBlockingIssues;
   }

   public class PrecheckResult {
      public String cluster;
      public String host;
      public String vm;
      public LocalizableMessage[] problems;
      public LocalizableMessage[] resolutions;
   }

   public class PrecheckResults {
      public PrecheckResult[] results;

      public PrecheckResult[] getResults() {
         return results;
      }
   }

   VumElementDescription[] getUpdateBundleTypes();

   VumElementDescription[] getUpdateInstallationImpacts();
}
