// Stand-in for the integrity server SDK type, members the project calls only.
package com.vmware.vim.binding.integrity;

import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.Calendar;

/**
 * Answers compliance queries for entities.
 */
public interface ComplianceStatusManager extends ManagedObject {

   BaselineComplianceStatus[] queryBaselineComplianceStatus(ManagedObjectReference entity);

   BaselineGroupComplianceStatus[] queryBaselineGroupComplianceStatus(ManagedObjectReference entity);

   /**
    * The entities under the given one whose compliance with the baselines is one of the given
    * statuses.
    */
   EntityStatusSummary queryBaselineStatus(ManagedObjectReference entity, String[] statuses,
         int[] baselineKeys);

   EntityBaselinesComplianceSummary queryEntityComplianceStatus(ManagedObjectReference entity,
         int[] baselineKeys);

   EntityComplianceCountsPerBlOrBlGroup[] queryEntityComplianceCounts(ManagedObjectReference entity,
         int[] baselineKeys, int[] baselineGroupKeys);

   BaselineUpdateStatus[] queryUpdateStatus(ManagedObjectReference entity, int[] baselineKeys);

   /**
    * Returns the reference of a new detailed compliance collector.
    */
   ManagedObjectReference getUpdateComplianceStatus(ManagedObjectReference entity,
         DetailedComplianceStatusSpec spec);

   public enum UpdateStatus {
      Installed,
      Missing,
      NotApplicable,
      Unknown,
      Staged,
      Conflict,
      ObsoletedByHost,
      MissingPackage,
      NotInstallable,
      NewModule,
      ConflictingNewModule,
      UnsupportedUpgrade,
      IncompatibleHardware,
      IncompatibleSoftwareConfig,
      InstalledRecalled,
      MissingRecalled,
      NotApplicableRecalled,
      NewModuleRecalled,
      PrerequisiteRecalled,
      PrerequisiteRecalledInstalled
   }

   public class DetailedComplianceStatusSpec {
      public int[] baseline;
   }

   public class EntityBaselinesCompliance {
      public ManagedObjectReference entity;
      public int baseline;
      public String status;
      public Calendar lastScanTime;

      public Calendar getLastScanTime() {
         return lastScanTime;
      }
   }

   public class EntityComplianceCountsSummary {
      public int compliantEntities;
      public int notCompliantEntities;
      public int inCompatibleEntities;
      public int unknownEntities;
   }

   public class EntityBaselinesComplianceSummary {
      public EntityBaselinesCompliance[] baselinesComplianceStatus;
      public EntityComplianceCountsSummary summary;

      public EntityBaselinesCompliance[] getBaselinesComplianceStatus() {
         return baselinesComplianceStatus;
      }
   }

   public class EntityComplianceCountsPerBlOrBlGroup {
      public int id;
      public boolean isSingleBaseline;
      public EntityComplianceCountsSummary summary;
   }

   public class UpdateStatusSummary {
      public Integer patchCount;
      public Integer stagedPatchCount;
      public Integer extensionCount;
      public Integer stagedExtensionCount;
      public String status;
      public Integer upgradeCount;
      public Integer stagedUpgradeCount;

      public Integer getPatchCount() {
         return patchCount;
      }

      public Integer getStagedPatchCount() {
         return stagedPatchCount;
      }

      public Integer getExtensionCount() {
         return extensionCount;
      }

      public Integer getStagedExtensionCount() {
         return stagedExtensionCount;
      }

      public String getStatus() {
         return status;
      }

      public Integer getUpgradeCount() {
         return upgradeCount;
      }
   }

   public class EntityComplianceStatus {
      public ManagedObjectReference entity;
      public int[] baseline;
      public UpdateStatusSummary[] updateStatus;
      public Calendar lastScanTime;

      public ManagedObjectReference getEntity() {
         return entity;
      }

      public int[] getBaseline() {
         return baseline;
      }

      public UpdateStatusSummary[] getUpdateStatus() {
         return updateStatus;
      }

      public Calendar getLastScanTime() {
         return lastScanTime;
      }
   }

   public class EntityStatusSummary {
      public EntityComplianceStatus[] entityStatus;

      public EntityComplianceStatus[] getEntityStatus() {
         return entityStatus;
      }
   }

   /**
    * The update keys of one entity, by status.
    */
   public class UpdateCompliantStatus {
      public ManagedObjectReference key;
      public int[] installedUpdate;
      public int[] missingUpdate;
      public int[] notApplicableUpdate;
      public int[] UnknownUpdate;
      public int[] stagedUpdate;
      public int[] conflict;
      public int[] obsoletedByHost;
      public int[] missingPackage;
      public int[] notInstallable;
      public int[] newModule;
      public int[] conflictingNewModule;
      public int[] unSupportedUpgrade;
      public int[] incompatibleHardware;
      public int[] incompatibleSoftwareConfig;
      public int[] installedRecalled;
      public int[] missingRecalled;
      public int[] notApplicableRecalled;
      public int[] newModuleRecalled;
      public int[] prerequisiteRecalled;
      public int[] prerequisiteRecalledInstalled;

      public ManagedObjectReference getKey() {
         return key;
      }

      public int[] getMissingUpdate() {
         return missingUpdate;
      }

      public int[] getNotApplicableUpdate() {
         return notApplicableUpdate;
      }

      public int[] getUnknownUpdate() {
         return UnknownUpdate;
      }

      public int[] getStagedUpdate() {
         return stagedUpdate;
      }

      public int[] getConflict() {
         return conflict;
      }

      public int[] getNewModule() {
         return newModule;
      }

      public int[] getConflictingNewModule() {
         return conflictingNewModule;
      }

      public int[] getPrerequisiteRecalled() {
         return prerequisiteRecalled;
      }
   }

   public class BaselineUpdateStatus {
      public int baselineId;
      public UpdateCompliantStatus[] updateStatus;

      public int getBaselineId() {
         return baselineId;
      }

      public UpdateCompliantStatus[] getUpdateStatus() {
         return updateStatus;
      }
   }
}
