/*
 * Collects the patches relevant to remediating chosen hosts against chosen baselines. getPatches
 * queries the compliance manager for the per-baseline update statuses of one entity and loads the
 * baseline definitions and the full host update list. It then builds a map from update id to
 * per-host status, keeping only the hosts named in the query. Which status buckets are counted
 * depends on the baseline: staged updates only on request, new modules only for extension
 * baselines, and filtered not-applicable updates for host upgrade baselines. Every mapped id that
 * is found among the host updates becomes one PatchModel.
 */
package com.vmware.vum.client.api.remediation;

import static com.vmware.vim.binding.integrity.ComplianceStatusManager.UpdateStatus.Conflict;
import static com.vmware.vim.binding.integrity.ComplianceStatusManager.UpdateStatus.Missing;
import static com.vmware.vim.binding.integrity.ComplianceStatusManager.UpdateStatus.NotApplicable;
import static com.vmware.vim.binding.integrity.ComplianceStatusManager.UpdateStatus.PrerequisiteRecalled;
import static com.vmware.vim.binding.integrity.ComplianceStatusManager.UpdateStatus.Unknown;

import com.vmware.vim.binding.integrity.BaselineAttribute;
import com.vmware.vim.binding.integrity.BaselineInfo;
import com.vmware.vim.binding.integrity.ComplianceStatusManager;
import com.vmware.vim.binding.integrity.ComplianceStatusManager.BaselineUpdateStatus;
import com.vmware.vim.binding.integrity.ComplianceStatusManager.UpdateCompliantStatus;
import com.vmware.vim.binding.integrity.ComplianceStatusManager.UpdateStatus;
import com.vmware.vim.binding.integrity.HostUpgradeBaselineInfo;
import com.vmware.vim.binding.integrity.HostUpgradeBaselineSpec;
import com.vmware.vim.binding.integrity.PlatformInfo;
import com.vmware.vim.binding.integrity.SoftwareUpdate;
import com.vmware.vim.binding.integrity.SoftwareUpdateInfo;
import com.vmware.vim.binding.integrity.UpdateManager;
import com.vmware.vim.binding.integrity.UpgradeProductManager;
import com.vmware.vim.binding.integrity.UpgradeProductManager.UpgradeProduct;
import com.vmware.vim.binding.vim.fault.NotFound;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vum.client.exceptions.UpdateManagerException;
import com.vmware.vum.client.patches.dto.PatchModel;
import com.vmware.vum.client.remediate.dto.PatchesForHostsQueryModel;
import com.vmware.vum.client.remoting.VumService;
import com.vmware.vum.client.util.ObjectReferenceHelper;
import com.vmware.vum.client.util.VumApiUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class RemediationPatchesFilter
{
   private VumService vumService;
   private ObjectReferenceHelper objectReferenceService;
   private PatchesForHostsQueryModel query;
   /**
    * This is resolved once in the constructor from objectUid and is the entity whose compliance is
    * queried; the hosts kept in the result are filtered separately through query.hostUris.
    */
   private ManagedObjectReference entityRef;
   
   /**
    * The constructor is package-private, so RemediationPatchesFilterFactory builds instances; the
    * reference lookup for objectUid happens here, not when getPatches runs.
    */
   RemediationPatchesFilter(
      VumService vumService,
      ObjectReferenceHelper referenceService,
      String objectUid,
      PatchesForHostsQueryModel query)
   {
      this.vumService = vumService;
      this.objectReferenceService = referenceService;
      this.entityRef = referenceService.getReference(objectUid);
      this.query = query;
   }
   
   public List<PatchModel> getPatches() throws UpdateManagerException
   {
      try {
         
         ComplianceStatusManager manager = vumService.getComplianceManager();

         BaselineUpdateStatus[] statuses = manager.queryUpdateStatus(entityRef, query.baselineIds);
         
         Map<Integer, BaselineInfo> baselineInfos = getBaselinesById(query.baselineIds);
         
         Map<Integer, SoftwareUpdateInfo> hostUpdatesById = getHostUpdatesById();

         // A null reply from the compliance manager is treated as no statuses, which makes
         // getPatches return an empty list.
         List<BaselineUpdateStatus> statusList = statuses != null ? Arrays.asList(statuses) : Collections.<BaselineUpdateStatus> emptyList();

         Map<Integer, Map<ManagedObjectReference, UpdateStatus>> entityStatusesByUpdateId =
            getEntityUpdateStatusesByUpdateId(statusList, baselineInfos, query.hostUris, query.includeStagedPatches);
         
         // Only the update ids are used here; the per-host statuses in the inner maps are
         // discarded. Because the keys come from a HashMap, patches are returned in no defined
         // order.
         Set<Integer> updateIds = entityStatusesByUpdateId.keySet();
         
         List<PatchModel> result = new ArrayList<PatchModel>();
         
         for(Integer updateId : updateIds) {
            // Update ids missing from the getHostUpdate list are dropped without error.
            SoftwareUpdateInfo update = hostUpdatesById.get(updateId);
            if (update != null) {
               result.add(VumApiUtil.createPatchModel(update));
            }
            
         }
         
         return result;
         
      }
      catch (NotFound notFound) {
         // Only NotFound is wrapped here; UpdateManagerException thrown by the helpers propagates
         // unchanged.
         throw new UpdateManagerException(notFound);
      }
   }
   
   /**
    * Indexes the requested baselines by key so each status entry can find its definition; if two
    * entries share a key, the later one wins.
    */
   private Map<Integer, BaselineInfo> getBaselinesById(int[] baselineIds)
   {
      Map<Integer, BaselineInfo> mapped = new HashMap<Integer, BaselineInfo>();
      BaselineInfo[] baselines = vumService.getBaselineManager().get(baselineIds);
      for(BaselineInfo info : baselines) {
         mapped.put(info.key, info);
      }
      
      return mapped;
   }
   
   /**
    * Fetches every host update in one call and indexes it by key, so getPatches can turn ids into
    * PatchModels without further server calls.
    */
   private Map<Integer, SoftwareUpdateInfo> getHostUpdatesById()
   {
      Map<Integer, SoftwareUpdateInfo> result = new HashMap<Integer, SoftwareUpdateInfo>();
      
      SoftwareUpdateInfo[]  allHostUpdates = vumService.getUpdateManager().getHostUpdate();
      for(SoftwareUpdateInfo updateInfo : allHostUpdates) {
         result.put(updateInfo.getKey(), updateInfo);
      }
      
      return result;
   }
   
   
   /**
    * The host uids are resolved into a reference set once, so each compliance entry costs one set
    * lookup. A status whose baseline id is missing from baselinesByKey gets a null baselineInfo,
    * which switches off both the extension and the upgrade branches in extractUpdates, though the
    * common buckets are still recorded.
    */
   private Map<Integer, Map<ManagedObjectReference, UpdateStatus>> getEntityUpdateStatusesByUpdateId(
      List<BaselineUpdateStatus> statuses, 
      Map<Integer, BaselineInfo> baselinesByKey,
      String[] hostUids, 
      boolean includeStagedPatches) 
      throws UpdateManagerException
   {
      Map<Integer /* updateId */, Map<
         ManagedObjectReference /* host MoRef */, 
         UpdateStatus>> result = new HashMap<Integer, Map<ManagedObjectReference, UpdateStatus>>();
      
      Set<ManagedObjectReference> hostsSet = objectReferenceService.getReferences(Arrays.asList(hostUids));
      for (BaselineUpdateStatus status : statuses) {
         
         UpdateCompliantStatus[] updateStatusArray = status.getUpdateStatus();
         List<UpdateCompliantStatus> compliantStatuses = updateStatusArray != null ? 
            Arrays.asList(updateStatusArray) : Collections.<UpdateCompliantStatus> emptyList();
         
         BaselineInfo baselineInfo = baselinesByKey.get(status.getBaselineId());
         
         //iterate the update statuses
         for (UpdateCompliantStatus compliantStatus : compliantStatuses) {
            extractUpdates(result, compliantStatus, hostsSet, baselineInfo,
               includeStagedPatches);       
         }           
      }

      return result;
   }

   /**
    * Entities outside hostsSet are skipped. Calls that follow overwrite the status of an earlier
    * call for the same update and host. For example, an update listed as both Missing and Conflict
    * for one host ends as Conflict, and a later baseline overwrites an earlier one in the same
    * way.
    */
   private void extractUpdates(Map<Integer, Map<ManagedObjectReference, UpdateStatus>> result,
         UpdateCompliantStatus compliantStatus,
         Set<ManagedObjectReference> hostsSet,
         BaselineInfo baselineInfo,
         boolean includeStagedPatches) throws UpdateManagerException {

      ManagedObjectReference entity = compliantStatus.getKey();
      
      if (!hostsSet.contains(entity)) {
         return;
      }

      //if there is an update that was missing, conflicted etc for the current host,
      //we set the status of the host relative to this update
      addEntityUpdateStatus(Missing, compliantStatus.getMissingUpdate(), entity, result);
      addEntityUpdateStatus(Unknown, compliantStatus.getUnknownUpdate(), entity, result);
      addEntityUpdateStatus(Conflict, compliantStatus.getConflict(), entity, result);
      addEntityUpdateStatus(PrerequisiteRecalled, compliantStatus.getPrerequisiteRecalled(), entity, result);
      
      // Staged updates count only when the query asks for them, so by default an update that is
      // already staged on a host is not offered.
      if (includeStagedPatches) {
         addEntityUpdateStatus(UpdateStatus.Staged, compliantStatus.getStagedUpdate(), entity, result);
      }

      // New-module buckets are read only for baselines typed Extension.
      if (isExtensionBaseline(baselineInfo)) {
         addEntityUpdateStatus(UpdateStatus.NewModule, compliantStatus.getNewModule(), entity, result);
         addEntityUpdateStatus(UpdateStatus.ConflictingNewModule, compliantStatus.getConflictingNewModule(), entity, result);   
      }

      // For upgrade baselines, not-applicable updates are added only after being filtered against
      // the baseline's upgrade product.
      if (isHostUpgradeBaseline(baselineInfo)) {
         extractHostUpgradeBaselineUpdates(entity, result, baselineInfo, compliantStatus);
      }
   }

   /**
    * The cast relies on a HostUpgradeBaselineInfo carrying a HostUpgradeBaselineSpec. Any
    * exception from the product lookup or patch filtering is wrapped in UpdateManagerException.
    * The surviving ids are recorded with status NotApplicable.
    */
   private void extractHostUpgradeBaselineUpdates(ManagedObjectReference entity,
         Map<Integer, Map<ManagedObjectReference, UpdateStatus>> result,
         BaselineInfo baselineInfo,
         UpdateCompliantStatus compliantStatus) throws UpdateManagerException {

      String releaseKey = ((HostUpgradeBaselineSpec) baselineInfo.getSpec()).getUpgradeReleaseKey();
      try {
         UpgradeProductManager.UpgradeProduct upgradeProduct = 
            getUpgradeProductForRelease(releaseKey);
         int[] applicablePatchIds = getValidPatchKeysForUpgradeProduct(
            upgradeProduct, compliantStatus.getNotApplicableUpdate());
         addEntityUpdateStatus(NotApplicable, applicablePatchIds, entity, result);
      } catch ( Exception e) {
         throw new UpdateManagerException(e);
      }
   }

   /**
    * Keeps each not-applicable id whose OS list has a platform of the product's family, compared
    * case-insensitively, and a version pattern matching the product version. It returns an empty
    * array when there is no product, no ids, or no updates from the server. An id with two
    * matching platforms is added twice, which only rewrites the same map entry later.
    */
   private int[] getValidPatchKeysForUpgradeProduct(UpgradeProduct upgradeProduct,
         int[] patchIds) {
      ArrayList<Integer> result = new ArrayList<Integer>();
      
      // upgradeProduct is null when no available product carries the baseline's release key.
      if (upgradeProduct == null || patchIds == null || patchIds.length == 0) {
         return new int[0];
      }

      UpdateManager updateMgr = vumService.getUpdateManager();
      SoftwareUpdate[] updates = updateMgr.getSoftwareUpdate(patchIds);
      if (updates == null || updates.length == 0) {
         return new int[0];
      }
      
      // Indexing by key means ids the server did not return are skipped in the loop below.
      Map<Integer, SoftwareUpdateInfo> updatesById = new HashMap<Integer, SoftwareUpdateInfo>();
      for (SoftwareUpdate update : updates) {
         updatesById.put(update.getInfo().getKey(), update.getInfo());
      }
      
      for (int patchId : patchIds) {
         SoftwareUpdateInfo patch = updatesById.get(patchId);
         if (patch != null) { 
            for (PlatformInfo platformInfo : patch.getOs()) {
               if (
                  upgradeProduct.getFamily().equalsIgnoreCase(platformInfo.getFamily()) &&
                  platformVersionMatchesUpgrade(platformInfo, upgradeProduct)) {
                  result.add(patchId);
               }
            }            
         }
      }
      
      // The boxed list is copied into the int array that addEntityUpdateStatus takes.
      int[] converted = new int[result.size()];
      for(int i = 0 ; i < result.size(); i++) {
         converted[i] = result.get(i);
      }
      
      return converted;
   }

   /**
    * Treats the platform version as a pattern with literal dots and a '*' wildcard. For example
    * "6.*" becomes the regex "6\..*", which matches "6.5.0" but not "65.0". matches needs the
    * whole string, so a platform version of "6.5" does not match "6.5.0".
    */
   private boolean platformVersionMatchesUpgrade(PlatformInfo info,
         UpgradeProduct upgrade) {
      String version = info.getVersion();
      String upgradeVersion = upgrade.getVersion();
      
      String pattern = version.replace(".", "\\.").replace("*", ".*");
      return upgradeVersion.matches(pattern);
   }

   /**
    * Scans the available products in order and returns the first whose release key equals
    * releaseKey, or null when none does.
    */
   public UpgradeProductManager.UpgradeProduct getUpgradeProductForRelease(String releaseKey) {
      UpgradeProductManager upgradeProductManager = vumService.getProductManager();
      UpgradeProduct [] allUpgrades = upgradeProductManager.getAvailableProduct();
      
      for (UpgradeProduct upgradeProduct : allUpgrades) {
         if (releaseKey.equals(upgradeProduct.getUpgradeReleaseKey())) {
            return upgradeProduct;
         }
      }
      return null;
   }

   
   /**
    * Adds mapping for a given update and the entity key between the update and entity status
    */
   private void addEntityUpdateStatus(
         UpdateStatus status, 
         int[] updateIds,
         ManagedObjectReference entity,
         Map<Integer, Map<ManagedObjectReference, UpdateStatus>> statusMap) 
   {
      // Null or empty id arrays leave the map untouched, so empty buckets from the server add no
      // keys.
      if (updateIds == null || updateIds.length == 0) {
         return;
      }
      
      // The inner map for an update is created the first time its id is seen. A host already in it
      // has its status replaced, which is why the call order in extractUpdates decides the final
      // status.
      for (Integer updateId : updateIds) {
         //add the update to the update-map result
         if (!statusMap.containsKey(updateId)) {
            statusMap.put(updateId, new HashMap<ManagedObjectReference, UpdateStatus>());
         }
         Map<ManagedObjectReference, UpdateStatus> statusesByEntity = statusMap.get(updateId);
         statusesByEntity.put(entity, status);
      }
   }
   
   /**
    * A null baseline is never an extension. The stored type string is compared case-insensitively
    * with the Extension constant name.
    */
   private boolean isExtensionBaseline(BaselineInfo baselineInfo)
   {
      if (baselineInfo == null) {
         return false;
      }
      String baselineType = baselineInfo.getSpec().getAttribute().getType();
      return baselineType.equalsIgnoreCase(BaselineAttribute.BaselineType.Extension.toString());
   }
   
   /**
    * True only for HostUpgradeBaselineInfo instances; null yields false.
    */
   private boolean isHostUpgradeBaseline(BaselineInfo baselineInfo) {
      return baselineInfo != null && baselineInfo instanceof HostUpgradeBaselineInfo;
   }
}
