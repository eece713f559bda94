/*
 * Builds patch and extension compliance data from raw per-baseline update statuses. The
 * constructor walks each BaselineUpdateStatus and looks up its baseline to decide whether its
 * updates go to the patch list or the extension list. For each update id in each status bucket, it
 * finds the SoftwareUpdateInfo, wraps it in a PatchComplianceData and increments a shared
 * per-status counter map. Once every status is read, the counters become name/value pairs and
 * applicable counts, and the lists are copied into the public arrays. Host upgrades are passed
 * through unchanged.
 */
package com.vmware.vum.model;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.integrity.BaselineAttribute.BaselineType;
import com.vmware.vim.binding.integrity.ComplianceStatusManager.BaselineUpdateStatus;
import com.vmware.vim.binding.integrity.ComplianceStatusManager.UpdateCompliantStatus;
import com.vmware.vim.binding.integrity.ComplianceStatusManager.UpdateStatus;
import com.vmware.vim.binding.integrity.SoftwareUpdateInfo;
import com.vmware.vise.core.model.data;
import com.vmware.vise.data.common.NameValuePair;
import com.vmware.vum.Utils;
import com.vmware.vum.client.adapters.updatemanager.EnumDescriptionProvider;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map.Entry;

@data
public class UpdateComplianceData extends DataObjectImpl {
   private static final long serialVersionUID = 1L;
   /**
    * Filled in input order while statuses are read, then copied into the public patches and
    * extensions arrays by initArrays.
    */
   private final List<PatchComplianceData> patchCompliances;
   private final List<PatchComplianceData> extensionCompliances;
   /**
    * Every addPatchUpdatesToCollection call writes to this one map, and it stays null when no
    * statuses are given. Its values are unboxed and incremented, so it must already hold an entry
    * for every status that can occur.
    */
   private LinkedHashMap<UpdateStatus, Integer> patchCountByStatusMap = null;
   private final EnumDescriptionProvider _enumDescriptionProvider;

   /**
    * Holds one pair per map entry, in the map's iteration order, each labelled with the provider's
    * description of the status name.
    */
   public NameValuePair[] patchCountByComplianceStatus;
   public int applicablePatchesCount = 0;
   public int applicableExtensionsCount = 0;
   public PatchComplianceData[] patches;
   public PatchComplianceData[] extensions;
   public UpgradeComplianceData[] hostUpgrades;

   /**
    * With null updateStatuses the applicable counts stay 0, patchCountByComplianceStatus stays
    * null and both arrays are empty.
    */
   public UpdateComplianceData(BaselineUpdateStatus[] updateStatuses, 
                               BaselineData[] baselines,
                               SoftwareUpdateInfo[] patches, 
                               UpgradeComplianceData[] upgrades, 
                               EnumDescriptionProvider enumDescProvider) {
      super();
      _enumDescriptionProvider = enumDescProvider;
      hostUpgrades = upgrades;
      patchCompliances = new ArrayList<PatchComplianceData>();
      extensionCompliances = new ArrayList<PatchComplianceData>();

      if (updateStatuses != null) {
         patchCountByStatusMap = Utils.buildUpdateCountByStatusMap();
         for (BaselineUpdateStatus uStatus : updateStatuses) {
            initComplianceCollections(uStatus, baselines, patches);
         }

         // Must run after the loop, because the counts are complete only once every status has
         // been read.
         setPatchesCount();
      }
      // Runs even when updateStatuses is null, so patches and extensions are empty arrays rather
      // than null.
      initArrays();

   }

   private void setPatchesCount() {
      patchCountByComplianceStatus =
            new NameValuePair[patchCountByStatusMap.size()];
      int index = 0;
      for (Entry<UpdateStatus, Integer> entry : patchCountByStatusMap
            .entrySet()) {
         String key = entry.getKey().name();

         patchCountByComplianceStatus[index++] =
               new NameValuePair(_enumDescriptionProvider.getUpdateStatus(key),
                     entry.getValue());
      }
      // Counts are summed over patches and extensions alike, since both share one map. Example:
      // Missing 3, Staged 1, Unknown 0, Conflict 2 and PrerequisiteRecalled 0 give 6.
      int applicableUpdatesCount =
            (Integer) patchCountByStatusMap
                  .get(UpdateStatus.Missing) + (Integer) patchCountByStatusMap
                  .get(UpdateStatus.Staged) + (Integer) patchCountByStatusMap
                  .get(UpdateStatus.Unknown) + (Integer) patchCountByStatusMap
                  .get(UpdateStatus.Conflict) + (Integer) patchCountByStatusMap
                  .get(UpdateStatus.PrerequisiteRecalled);
      // Only one of the two counts is set, and patches take precedence: if any patch was added,
      // applicableExtensionsCount stays 0 even when extensions exist. With only extensions, the 6
      // above plus NewModule 1 and ConflictingNewModule 0 gives 7.
      if (patchCompliances.size() > 0)
         applicablePatchesCount = applicableUpdatesCount;
      else if (extensionCompliances.size() > 0)
         applicableExtensionsCount =
               applicableUpdatesCount + (Integer) patchCountByStatusMap
                     .get(UpdateStatus.NewModule)
                     + (Integer) patchCountByStatusMap
                           .get(UpdateStatus.ConflictingNewModule);

   }

   /**
    * Only the first UpdateCompliantStatus in the array is used, and a baseline whose type is
    * neither Patch nor Extension adds nothing.
    */
   private void initComplianceCollections(BaselineUpdateStatus uStatus,
                                          BaselineData[] baselines, 
                                          SoftwareUpdateInfo[] patches) {
      BaselineData baseline =
            getBaseline(uStatus.baselineId, baselines); 
      if (uStatus.updateStatus == null || uStatus.updateStatus.length == 0)
         return;
      UpdateCompliantStatus bUpdateStatus =
            uStatus.updateStatus[0];
      // These lists are fresh for each call, so duplicates are suppressed only within one
      // baseline's status. The same id under two baselines is added and counted twice.
      final ArrayList<Integer> addedPatches = new ArrayList<Integer>();
      final ArrayList<Integer> addedExtensions = new ArrayList<Integer>();
      if (baseline.baselineType.equals(BaselineType.Patch.name()))
         addAllPatchesFromUpdateStatus(bUpdateStatus, patchCompliances,
               addedPatches, patches);
      else if (baseline.baselineType.equals(BaselineType.Extension.name()))
         addAllPatchesFromUpdateStatus(bUpdateStatus, extensionCompliances,
               addedExtensions, patches);
   }

   private void initArrays() {
      patches = patchCompliances.toArray(new PatchComplianceData[0]);
      extensions = extensionCompliances.toArray(new PatchComplianceData[0]);
   }

   /**
    * The call order decides which status an id gets when it appears in several buckets, because
    * the first bucket wins. Example: id 42 listed in both conflict and missingUpdate is added once
    * as Conflict, which raises Conflict's count but not Missing's.
    */
   private void addAllPatchesFromUpdateStatus(UpdateCompliantStatus status,
                                              List<PatchComplianceData> collection,
                                              ArrayList<Integer> addedUpdateIds, 
                                              SoftwareUpdateInfo[] patches) {
      addPatchUpdatesToCollection(status.conflict, UpdateStatus.Conflict,
            collection, addedUpdateIds, patches);
      addPatchUpdatesToCollection(status.conflictingNewModule,
            UpdateStatus.ConflictingNewModule, collection, addedUpdateIds, patches);
      addPatchUpdatesToCollection(status.incompatibleHardware,
            UpdateStatus.IncompatibleHardware, collection, addedUpdateIds, patches);
      addPatchUpdatesToCollection(status.incompatibleSoftwareConfig,
            UpdateStatus.IncompatibleSoftwareConfig, collection, addedUpdateIds, patches);
      addPatchUpdatesToCollection(status.installedRecalled,
            UpdateStatus.InstalledRecalled, collection, addedUpdateIds, patches);
      addPatchUpdatesToCollection(status.installedUpdate, UpdateStatus.Installed,
            collection, addedUpdateIds, patches);
      addPatchUpdatesToCollection(status.missingPackage,
            UpdateStatus.MissingPackage, collection, addedUpdateIds, patches);
      addPatchUpdatesToCollection(status.missingRecalled,
            UpdateStatus.MissingRecalled, collection, addedUpdateIds, patches);
      addPatchUpdatesToCollection(status.missingUpdate, UpdateStatus.Missing,
            collection, addedUpdateIds, patches);
      addPatchUpdatesToCollection(status.newModule, UpdateStatus.NewModule,
            collection, addedUpdateIds, patches);
      addPatchUpdatesToCollection(status.newModuleRecalled,
            UpdateStatus.NewModuleRecalled, collection, addedUpdateIds, patches);
      addPatchUpdatesToCollection(status.notApplicableRecalled,
            UpdateStatus.NotApplicableRecalled, collection, addedUpdateIds,
            patches);
      addPatchUpdatesToCollection(status.notApplicableUpdate,
            UpdateStatus.NotApplicable, collection, addedUpdateIds, patches);
      addPatchUpdatesToCollection(status.notInstallable, UpdateStatus.NotInstallable,
            collection, addedUpdateIds, patches);
      addPatchUpdatesToCollection(status.obsoletedByHost, UpdateStatus.ObsoletedByHost,
            collection, addedUpdateIds, patches);
      addPatchUpdatesToCollection(status.prerequisiteRecalled,
            UpdateStatus.PrerequisiteRecalled, collection, addedUpdateIds, patches);
      addPatchUpdatesToCollection(status.prerequisiteRecalledInstalled,
            UpdateStatus.PrerequisiteRecalledInstalled, collection, addedUpdateIds,
            patches);
      addPatchUpdatesToCollection(status.stagedUpdate, UpdateStatus.Staged,
            collection, addedUpdateIds, patches);
      addPatchUpdatesToCollection(status.UnknownUpdate, UpdateStatus.Unknown,
            collection, addedUpdateIds, patches);
      addPatchUpdatesToCollection(status.unSupportedUpgrade,
            UpdateStatus.UnsupportedUpgrade, collection, addedUpdateIds,
            patches);
   }

   private void addPatchUpdatesToCollection(int[] patchIds, UpdateStatus status,
                                            List<PatchComplianceData> collection,
                                            ArrayList<Integer> addedUpdateIds, 
                                            SoftwareUpdateInfo[] patches) {
      // A null or empty bucket adds nothing and leaves the counts unchanged.
      if (patchIds == null || patchIds.length <= 0)
         return;

      for (int id : patchIds) {
         if (addedUpdateIds.contains(id))
            continue;
         // When no update has this id, null is passed on to PatchComplianceData.
         SoftwareUpdateInfo update = getSoftwareUpdate(id, patches);
         PatchComplianceData data =
               new PatchComplianceData(update, status, _enumDescriptionProvider);
         collection.add(data);
         addedUpdateIds.add(id);
         // The unbox and increment assume the map already holds this status.
         Integer count = patchCountByStatusMap.get(status);
         patchCountByStatusMap.put(status, ++count);
      }
   }

   /**
    * Linear scan that returns the first update whose key equals id, or null when none matches.
    */
   private SoftwareUpdateInfo getSoftwareUpdate(int id, 
                                                SoftwareUpdateInfo[] softwareUpdates) {
      SoftwareUpdateInfo result = null;
      for (SoftwareUpdateInfo updateInfo : softwareUpdates) {
         if (updateInfo.key != id)
            continue;
         result = updateInfo;
         break;
      }
      return result;
   }

   /**
    * Same first-match scan over baselines by key, returning null when no baseline matches.
    */
   private BaselineData getBaseline(int id, 
                                    BaselineData[] baselines) {
      BaselineData result = null;
      for (int i = 0; i < baselines.length; i++) {
         if (baselines[i].key != id)
            continue;
         result = baselines[i];
         break;
      }
      return result;
   }
}
