/*
 * Serves update-compliance data for inventory entities to a data-service query layer: baseline and
 * baseline-group status, per-entity status with update counts, patch, upgrade and virtual
 * appliance upgrade details, plus model properties such as last scan time, connection state and
 * scan applicability. Each public query resolves the per-server update manager service from the
 * server GUID held in the URI or object reference and asks its ComplianceStatusManager for raw
 * statuses. Those statuses are then joined by key with baseline, group, patch and upgrade metadata
 * from the injected sibling adapters, and with entity names, icons and connection states read
 * through the QueryExecutor. Enum-like strings are swapped for localized text from the service's
 * EnumDescriptionProvider before the model objects are built. Detailed update and upgrade statuses
 * are read through short-lived server-side collector objects, which are removed in a finally block
 * once bound.
 */
package com.vmware.vum.dataservice.impl;

import com.vmware.vim.binding.integrity.BaselineAttribute.BaselineType;
import com.vmware.vim.binding.integrity.BaselineComplianceStatus;
import com.vmware.vim.binding.integrity.BaselineComplianceStatus.Status;
import com.vmware.vim.binding.integrity.BaselineGroupComplianceStatus;
import com.vmware.vim.binding.integrity.BaselineGroupManager.BaselineGroupInfo;
import com.vmware.vim.binding.integrity.BaselineInfo;
import com.vmware.vim.binding.integrity.ComplianceStatusManager;
import com.vmware.vim.binding.integrity.ComplianceStatusManager.BaselineUpdateStatus;
import com.vmware.vim.binding.integrity.ComplianceStatusManager.DetailedComplianceStatusSpec;
import com.vmware.vim.binding.integrity.ComplianceStatusManager.EntityComplianceStatus;
import com.vmware.vim.binding.integrity.ComplianceStatusManager.UpdateStatus;
import com.vmware.vim.binding.integrity.ComplianceStatusManager.UpdateStatusSummary;
import com.vmware.vim.binding.integrity.SoftwareUpdate;
import com.vmware.vim.binding.integrity.SoftwareUpdateInfo;
import com.vmware.vim.binding.integrity.UpdateComplianceStatus;
import com.vmware.vim.binding.integrity.UpdateComplianceStatusCollector;
import com.vmware.vim.binding.integrity.UpgradeComplianceStatus;
import com.vmware.vim.binding.integrity.UpgradeComplianceStatusCollector;
import com.vmware.vim.binding.integrity.UpgradeProductManager.UpgradeProduct;
import com.vmware.vim.binding.integrity.VirtApplianceManager;
import com.vmware.vim.binding.integrity.fault.NoEntities;
import com.vmware.vim.binding.integrity.va.VAUpgradeInfo;
import com.vmware.vim.binding.vim.ClusterComputeResource;
import com.vmware.vim.binding.vim.Datacenter;
import com.vmware.vim.binding.vim.HostSystem;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vim.fault.InvalidState;
import com.vmware.vim.binding.vim.fault.NotFound;
import com.vmware.vim.binding.vim.vm.ToolsConfigInfo.UpgradePolicy;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.MethodFault;
import com.vmware.vim.binding.vmodl.fault.InvalidArgument;
import com.vmware.vim.binding.vmodl.fault.ManagedObjectNotFound;
import com.vmware.vim.vmomi.core.exception.UnmarshallException;
import com.vmware.vise.data.ModelMetadata;
import com.vmware.vise.data.common.NameValuePair;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.type;
import com.vmware.vise.data.query.util.QueryExecutor;
import com.vmware.vise.util.ArrayUtil;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vum.Utils;
import com.vmware.vum.VumRefUtil;
import com.vmware.vum.client.adapters.updatemanager.EnumDescriptionProvider;
import com.vmware.vum.client.adapters.updatemanager.UpdateManagerService;
import com.vmware.vum.client.adapters.updatemanager.UpdateManagerServiceProvider;
import com.vmware.vum.model.BaselineComplianceData;
import com.vmware.vum.model.BaselineData;
import com.vmware.vum.model.BaselineGroupComplianceData;
import com.vmware.vum.model.EntityComplianceData;
import com.vmware.vum.model.UpdateComplianceData;
import com.vmware.vum.model.UpdateComplianceDetails;
import com.vmware.vum.model.UpgradeComplianceData;
import com.vmware.vum.model.VaUpgradeComplianceData;
import com.vmware.vum.model.VaUpgradeComplianceDetails;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map.Entry;

/**
 * Provides access to the VUM compliance information.
 */
public class CompliancePropertyProviderAdapterImpl extends BasePropertyProviderAdapterImpl {

   /**
    * Resolves baseline infos, baseline data, the set of directly attached baselines and the
    * patches of patch baselines; used by the baseline and update compliance queries.
    */
   private final BaselinePropertyProviderAdapterImpl _baselinePropertyAdapter;
   /**
    * Looks up baseline group info by group key for getGroupComplianceStatus.
    */
   private final BaselineGroupPropertyProviderAdapterImpl _groupsPropertyAdapter;
   /**
    * Supplies single patch details by id and upgrade products by release key.
    */
   private final UpdatesPropertyProviderAdapterImpl _updatesPropertyAdapter;
   /**
    * Reads inventory properties (names, icons, connection states, tools upgrade policy) for entity
    * references, singly or in batches.
    */
   private final QueryExecutor _queryExecutor;

   /**
    * Creates a CompliancePropertyProviderAdapterImpl instance.
    * @param updateManagerServiceProvider
    * @param baselineAdapter
    * @param groupsAdapter
    * @param updatesAdapter
    * @param queryExecutor
    */
   public CompliancePropertyProviderAdapterImpl(UpdateManagerServiceProvider updateManagerServiceProvider,
                                                BaselinePropertyProviderAdapterImpl baselineAdapter,
                                                BaselineGroupPropertyProviderAdapterImpl groupsAdapter,
                                                UpdatesPropertyProviderAdapterImpl updatesAdapter,
                                                QueryExecutor queryExecutor) {
      // The base class keeps the service provider that every getService lookup in this class goes
      // through.
      super(updateManagerServiceProvider);
      _baselinePropertyAdapter = baselineAdapter;
      _groupsPropertyAdapter = groupsAdapter;
      _updatesPropertyAdapter = updatesAdapter;
      _queryExecutor = queryExecutor;
   }

  /**
   * Retrieves the baseline groups compliance.
   * @param ref - the URI of the vCenter Server having remote service invoked.
   * @param selectedEntity - the selected entity.
   * @return BaselineGroupComplianceData[]
   * @throws URISyntaxException
   * @throws Exception
   */   
   @type("vum:ComplianceManager")
   public BaselineGroupComplianceData[] getGroupComplianceStatus(URI ref, ManagedObjectReference selectedEntity) throws URISyntaxException, 
   Exception {
      // The manager is resolved on every call from the GUID in ref, so one adapter instance can
      // serve queries against several servers.
      ComplianceStatusManager complianceStatusManager = getComplianceStatusManager(ref);
      BaselineGroupComplianceStatus[] groupCompliances = complianceStatusManager.queryBaselineGroupComplianceStatus(selectedEntity);
      // A null answer means no group statuses; an empty array is returned so callers can iterate
      // without a null check.
      if(groupCompliances == null){
         return new BaselineGroupComplianceData[0];
      }
      // Group keys are collected in server order into an Object[], the type
      // getBaselineGroupsForIds accepts.
      Object[] groupIds = new Object[groupCompliances.length];

      for(int i=0; i<groupCompliances.length; i++) {
         groupIds[i] = groupCompliances[i].key;
      }

      // The groups may come back in a different order or number than the statuses, so the result
      // is sized and ordered by groups, not by groupCompliances.
      BaselineGroupInfo[] groups = _groupsPropertyAdapter.getBaselineGroupsForIds(ref, groupIds);

      BaselineGroupComplianceData[] result = new BaselineGroupComplianceData[groups.length];
      // Each group is paired with the first status carrying the same key; a group whose key
      // matches no status leaves its slot in result null.
      for (int i=0; i< groups.length; i++) {
         for (int j=0;j<groupCompliances.length; j++){
            if (groups[i].key == groupCompliances[j].key) {
               BaselineGroupComplianceData data = new BaselineGroupComplianceData(groups[i], groupCompliances[j],
                         selectedEntity);
               result[i] = data;
               break;
            }
         }
      }

      // Entries are in the order of the groups returned by the group adapter.
      return result;
   }
  
   /**
    * Retrieves the compliance status of all baselines assigned to the specified entity.
    * @param ref - the URI of the vCenter Server having remote service invoked.
    * @param selectedEntity - an entity is selected in the tree.
    * @return BaselineComplianceData[]
    * @throws URISyntaxException
    * @throws Exception
    */
   @type("vum:ComplianceManager")
   public BaselineComplianceData[] getBaselineComplianceStatus(URI ref, ManagedObjectReference selectedEntity) throws URISyntaxException, 
   Exception {

      // Same per-call lookup as in getGroupComplianceStatus; the manager is not cached between
      // calls.
      ComplianceStatusManager complianceStatusManager = getComplianceStatusManager(ref);
      BaselineComplianceStatus[] baselineCompliances = complianceStatusManager.queryBaselineComplianceStatus(selectedEntity);
      if (baselineCompliances == null) {
         return new BaselineComplianceData[0];
      }
      // Baseline keys are copied into an int[] because getBaselineInfos takes primitive ids
      // together with the server GUID rather than the URI.
      int[] baselineIds = new int[baselineCompliances.length];
      for(int i=0; i<baselineCompliances.length; i++) {
         baselineIds[i] = baselineCompliances[i].key;
      }

      // The baseline adapter is addressed by server GUID here but by URI in the next call; both
      // come from the same ref.
      BaselineInfo[] baselines = _baselinePropertyAdapter.getBaselineInfos(VumRefUtil.getServerGuid(ref), baselineIds);

      // The returned set decides the per-baseline attached flag handed to BaselineComplianceData;
      // contains boxes the int key for the lookup.
      HashSet directlyAttachedBaselines = _baselinePropertyAdapter.getDirectlyAttachBaselines(ref, selectedEntity, true, true);

      BaselineComplianceData[] result = new BaselineComplianceData[baselines.length];
      // Result order follows the baselines returned by the adapter, each paired with the first
      // status whose key matches.
      for (int i=0; i< baselines.length; i++) {
         for (int j=0;j<baselineCompliances.length; j++) {
            if (baselines[i].key == baselineCompliances[j].key) {
               BaselineComplianceData data = new BaselineComplianceData(baselines[i], baselineCompliances[j],
                         selectedEntity, directlyAttachedBaselines.contains(baselines[i].key));
               result[i] = data;
               break;
            }
         }
      }
      
      return result;
      }
   /**
    * Retrieves the compliance status of the specified baseline for all entities
    * of the considered container.
    * @param ref - the URI of the vCenter Server having remote service invoked.
    * @param parameters - the selected entity and the baseline id.
    * @return EntityComplianceData[]
    * @throws URISyntaxException
    * @throws Exception
    */
   @type("vum:ComplianceManager")
   public EntityComplianceData[] getEntityComplianceStatus(URI ref, Object[] parameters) throws URISyntaxException,
           Exception {
      // Lists every entity under the selected container with its status against one baseline, then
      // adds per-entity update counts and inventory properties.
      ComplianceStatusManager complianceStatusManager = getComplianceStatusManager(ref);
      // parameters must hold the container reference at index 0 and an Integer baseline id at
      // index 1; other types fail the casts, and a null id fails the unboxing.
      ManagedObjectReference selectedEntity = (ManagedObjectReference) parameters[0];
      int baselineId = (Integer) parameters[1];
      ComplianceStatusManager.EntityBaselinesComplianceSummary entitySummary = null;
      // Only the single requested baseline is queried, so each returned entry describes one entity
      // against that baseline.
      try {
         entitySummary = complianceStatusManager.queryEntityComplianceStatus( 
                                                                     selectedEntity, 
                                                                     new int[] { baselineId });
      } catch (Exception e) {
         // Caught broadly so wrapped transport failures and server faults are sorted in one place
         // before deciding to rethrow or return.
         // A failure to decode the server response is replaced by a generic MethodFault carrying
         // the error.generalError message key instead of the decoding error.
         if (e.getCause() instanceof UnmarshallException) {
            MethodFault generalFault = new MethodFault();
            generalFault.setMessage("error.generalError");
            throw generalFault;
         } else if (e instanceof NoEntities) {
            /**
             * When there are no entities in compliance with the selected baselines -
             * we must return an empty array.
             */
            return new EntityComplianceData[0];
         } else {
            //Throw the failure as the last catch clause
            throw e;
         }
      }
      /**
       * Generates the counters for patches, upgrades and extensions.
       * Retrieves the counters for all compliance states.
       */
      ComplianceStatusManager.EntityStatusSummary statusSummary = complianceStatusManager
              .queryBaselineStatus(
                                   selectedEntity, 
                                   new String[] {
                                                 Status.Compliant.toString(),
                                                 Status.NotCompliant.toString(),
                                                 Status.Incompatible.toString(),
                                                 Status.Unknown.toString() }, 
                                   new int[] { baselineId });

      // entities is filled in step with result, so index i holds the reference of the i-th row,
      // ready for one batched property query.
      Object[] entities = new Object[entitySummary.getBaselinesComplianceStatus().length];
      ArrayList<EntityComplianceData> result = new ArrayList<EntityComplianceData>();

      for (int i = 0; i < entitySummary.getBaselinesComplianceStatus().length; i++) {
         ComplianceStatusManager.EntityBaselinesCompliance entityCompliance = entitySummary
                 .getBaselinesComplianceStatus()[i];
         // Each row starts from the summary entry; counts, names, icons and tools policy are
         // filled in later from two other sources.
         EntityComplianceData data = new EntityComplianceData();
         data.entity = entityCompliance.entity;
         // The status string from the server must be exactly a Status constant name, otherwise
         // valueOf throws IllegalArgumentException and the whole query fails.
         data.complianceStatus = Status.valueOf(entityCompliance.status);
         data.lastScanTime = entityCompliance.lastScanTime;
         // Counts are filled only when the status summary lists this entity; otherwise the three
         // count fields keep whatever EntityComplianceData starts them with.
         if (statusSummary != null && statusSummary.entityStatus != null) {
            for (EntityComplianceStatus entityStatus : statusSummary
                    .getEntityStatus()) {
               // Entities are matched by managed object id string only, not by server GUID.
               if (entityStatus.entity.getValue().equals(data.entity.getValue())) {
                  for (UpdateStatusSummary updateStatus : entityStatus
                          .getUpdateStatus()) {
                     // Only the counts listed under the entity's own overall status are used; e.g.
                     // an entity that is NotCompliant takes the counts in the NotCompliant bucket
                     // and ignores the Compliant one.
                     if (updateStatus.status.equals(data.complianceStatus
                             .toString())) {

                        // Each count adds pending and staged items, treating a null value as zero;
                        // e.g. patchCount 3 with stagedPatchCount null gives 3, and 3 with 2 gives
                        // 5.
                        data.patchesCount = (updateStatus.patchCount == null ? 0
                                : updateStatus.patchCount.intValue())
                                + (updateStatus.stagedPatchCount == null ? 0
                                        : updateStatus.stagedPatchCount
                                                .intValue());

                        data.upgradesCount = (updateStatus.upgradeCount == null ? 0
                                : updateStatus.upgradeCount.intValue())
                                + (updateStatus.stagedUpgradeCount == null ? 0
                                        : updateStatus.stagedUpgradeCount
                                                .intValue());

                        data.extensionsCount = (updateStatus.extensionCount == null ? 0
                                : updateStatus.extensionCount.intValue())
                                + (updateStatus.stagedExtensionCount == null ? 0
                                        : updateStatus.stagedExtensionCount
                                                .intValue());
                        // Stops at the first matching status bucket; the break after this loop
                        // then stops after the first matching entity.
                        break;
                     }
                  }
                  break;
               }
            }
         }

         // Recorded after counting so the batched property query below covers exactly the rows in
         // result.
         entities[i] = data.entity;
         result.add(data);
      }
      PropertyValue[] entityNamesAndIconIds;
      try {
         // One batched call fetches all three properties for all entities and returns a flat array
         // of PropertyValue entries, one per entity and property name.
         entityNamesAndIconIds = _queryExecutor.getProperties(entities, new String[] {"name",
                 "primaryIconId", "config.tools.toolsUpgradePolicy" });
      } catch (Exception e) {
          // Any property query failure is reported as a bare MethodFault without the original
          // cause.
          throw new MethodFault();
      }

      // put the retrieved values in results
      for (EntityComplianceData resultData : result) {
         // Each row scans every returned value and keeps those whose resourceObject id matches;
         // the cost grows with rows times values.
         for (PropertyValue pv : entityNamesAndIconIds) {
            if (resultData.entity.getValue().equals(
                    ((ManagedObjectReference) pv.resourceObject).getValue())) {
               if (pv.propertyName.equals("name")) {
                  resultData.entityName = (String) pv.value;
               } else if (pv.propertyName.equals("primaryIconId")) {
                  resultData.primaryIconId = (String) pv.value;
               } else if (pv.propertyName.equals("config.tools.toolsUpgradePolicy")) {
                  // True only when the policy string equals the upgradeAtPowerCycle constant name;
                  // an absent or null policy gives false.
                  resultData.toolsUpgradeOnPowerCycle = (pv.value != null) 
                        && (pv.value.equals(UpgradePolicy.upgradeAtPowerCycle.name()));
               }
            }
         }
      }
      // Rows keep the order of the server's compliance summary.
      return ArrayUtil.toArray(result,EntityComplianceData.class);
   }
   
   /**
    * Retrieves the update compliance details
    * @param ref - the URI of the vCenter Server having remote service invoked.
    * @param parameters
    *           The selected entity and baseline id.
    * @return UpdateComplianceData
    * @throws URISyntaxException
    * @throws Exception
    */
   @type("vum:ComplianceManager")
   public UpdateComplianceData getUpdateComplianceStatus(URI ref, Object[] parameters)
           throws URISyntaxException, Exception {
      // Expects the same parameter layout as getEntityComplianceStatus: entity reference, then
      // Integer baseline id.
      ManagedObjectReference selectedEntity = (ManagedObjectReference) parameters[0];
      int baselineId = (Integer) parameters[1];
      // A single id still returns an array; the helpers below split it into patch baselines and
      // upgrade baselines by type.
      BaselineData[] baselines = _baselinePropertyAdapter.getBaselinesForIDs(VumRefUtil.getServerGuid(ref), 
                                                                             new int[] { baselineId });
      // Every non-upgrade baseline counts as a patch baseline; with an upgrade baseline selected
      // this list is empty, patches becomes an empty array and updateStatuses stays null.
      ArrayList<Integer> patchBaselineIds = getPatchBaselineIds(baselines);
      
      //get the patches from baselines
      SoftwareUpdateInfo[] patches = getPatchesForBaseline(ref, patchBaselineIds);
      
      //Check compliance for patches
      BaselineUpdateStatus[] updateStatuses  = getUpdateStatuses(ref, patchBaselineIds, selectedEntity);
      
      // get upgrade baseline data base on releaseKey
      UpgradeComplianceData[] upgradeData = null;
      // Products are resolved from the release keys of upgrade baselines and come back with
      // acceptance levels already localized; with no upgrade baselines this is an empty array and
      // upgradeData stays null.
      UpgradeProduct[] upgradeProducts = getUpgradeProductsForReslease(ref, baselines);
      if (upgradeProducts != null && upgradeProducts.length > 0) {
         upgradeData = new UpgradeComplianceData[upgradeProducts.length];
         // Detailed statuses are fetched once for the whole baseline and read by position i
         // alongside upgradeProducts; a null status array gives every product the message built
         // for a null status.
         UpgradeComplianceStatus[] upgradeStatus = getDetailsUpgradeComplianceStatus(ref,
                 selectedEntity, baselineId);
         for (int i = 0; i < upgradeProducts.length; i++) {
            upgradeData[i] = new UpgradeComplianceData(upgradeProducts[i], 
                     Utils.getUpdateComplianceStatusMessage(upgradeStatus != null ? 
                                                                   upgradeStatus[i] : null));
         }
      }
      
      //Localize the patches
      localizePatches(patches, ref);
      
      // The description provider is resolved from the entity's server GUID, while the other
      // lookups in this method use the GUID in ref.
      EnumDescriptionProvider enumDescProvider = getUpdateManagerServiceProvider()
            .getService(selectedEntity.getServerGuid()).getEnumDescriptionProvider();
      // patches has been localized in place by this point, so the model receives translated
      // severity and installation impact strings.
      return new UpdateComplianceData(updateStatuses, baselines, patches,
              upgradeData, enumDescProvider);
   }
   
   /**
    * Retrieves the patch details
    *
    * @param ref - the URI of the vCenter Server having remote service invoked.
    * @param parameters
    *           The selected entity, baseline id and patch id.
    * @return UpdateComplianceDetails
    * @throws URISyntaxException
    * @throws Exception
    */
   @type("vum:ComplianceManager")
   public UpdateComplianceDetails getUpdateComplianceDetails(URI ref, Object[] parameters)
           throws URISyntaxException, Exception {
      // Stays null when no detailed status carries patchId, including when the detailed query
      // swallowed a fault and returned null.
      UpdateComplianceDetails result = null;
      ManagedObjectReference selectedEntity = (ManagedObjectReference) parameters[0];
      int baselineId = (Integer) parameters[1];
      // Index 2 carries the patch id as an Integer; it is used both for the patch lookup and to
      // pick the matching detailed status.
      int patchId = (Integer) parameters[2];
      
      //Collect data for the patch that corresponds to patch id
      SoftwareUpdate updateData = _updatesPropertyAdapter.getPatchDetails(selectedEntity.getServerGuid(), patchId);
      
      //Retrieves the patch details
      UpdateComplianceStatus[] updateComplianceStatus = getDetailsUpdateComplianceStatus(ref, 
                                                                         selectedEntity, baselineId);
      //Find corresponding update status for selected patch baseline
      if (updateComplianceStatus != null) {
         for (UpdateComplianceStatus status : updateComplianceStatus) {
            // Stops at the first status whose key equals patchId.
            if(status.key == patchId) {
               // The status is turned into a display message by Utils before it is paired with the
               // patch data.
               result = new UpdateComplianceDetails(updateData, 
                                                Utils.getUpdateComplianceStatusMessage(status));
               break;
            }
         }
      }
      return result;
   }
   
   /**
    * Retrieves the applicables Va upgrades
    *
    * @param ref - the URI of the vCenter Server having remote service invoked.
    * @param parameters
    *            The selected va entity, baseline id.
    * @return VaUpgradeComplianceDetails
    * @throws URISyntaxException
    * @throws Exception
    */
   @type("vum:ComplianceManager")
   public VaUpgradeComplianceDetails getVaUpgradeComplianceDetails(URI ref, Object[] parameters)
           throws URISyntaxException, Exception {
      // Only VA upgrades that also appear in the detailed statuses of the baseline end up here.
      ArrayList<VaUpgradeComplianceData> resultList = new ArrayList<VaUpgradeComplianceData>();
      ManagedObjectReference selectedEntity = (ManagedObjectReference) parameters[0];
      int baselineId = (Integer) parameters[1];
      
      // The service is resolved once and reused for the appliance manager and both description
      // provider lookups below.
      UpdateManagerService vumService = getUpdateManagerServiceProvider().getService(VumRefUtil.getServerGuid(ref));
      VirtApplianceManager virtualApplianceManager = vumService.getVirtualApplianceManager();
      // All VA upgrades known to the server are fetched and then filtered by the detailed statuses
      // of the chosen baseline.
      VAUpgradeInfo[] vaUpgrades = virtualApplianceManager.getAvailableVAUpgrades();

      // Utils builds the counters keyed by UpdateStatus; LinkedHashMap keeps insertion order,
      // which becomes the order of upgradeCountByComplianceStatus.
      LinkedHashMap<UpdateStatus, Integer> upgradesCountByStatusMap = Utils
              .buildUpdateCountByStatusMap();

      UpdateComplianceStatus[] updateComplianceStatus = getDetailsUpdateComplianceStatus(ref,
              selectedEntity, baselineId);

      //Find corresponding update status for each available VA upgrade
      EnumDescriptionProvider enumDProvider = vumService.getEnumDescriptionProvider();
      if (updateComplianceStatus != null) {
         for (UpdateComplianceStatus status : updateComplianceStatus) {
            for (VAUpgradeInfo vaInfo : vaUpgrades) {
               // Statuses and VA upgrades are matched by key; the break means each status counts
               // at most once.
               if(status.key == vaInfo.key) {
                  // status.status must name an UpdateStatus constant exactly, or valueOf throws.
                  UpdateStatus updateStatus = UpdateStatus.valueOf(status.status);
                  Integer currentCount = upgradesCountByStatusMap.get(updateStatus);
                  // The pre-increment stores the new count; e.g. a Missing counter at 2 becomes 3.
                  upgradesCountByStatusMap.put(updateStatus, ++currentCount);
                  // Each matched upgrade becomes one row, so the row count equals the sum of all
                  // counters.
                  resultList.add(new VaUpgradeComplianceData(vaInfo, status, enumDProvider));
                  break;
               }
            }
         }
      }

      VaUpgradeComplianceDetails result = new VaUpgradeComplianceDetails();
      result.upgrades = ArrayUtil.toArray(resultList, VaUpgradeComplianceData.class);
      
      // This is the same provider as enumDProvider, fetched again from the same service.
      EnumDescriptionProvider enumDescProvider = vumService.getEnumDescriptionProvider();
      List<NameValuePair> upgradeCountByComplianceList = new ArrayList<NameValuePair>();
      // applicableUpgradesCount counts upgrades: e.g. 3 Missing and 1 Conflict upgrades give 4,
      // the sum of the counts for Missing, Unknown and Conflict.
      result.applicableUpgradesCount = 0;
      for (Entry<UpdateStatus, Integer> entry : upgradesCountByStatusMap.entrySet()) {
         // The Integer is unboxed for the comparison; skipped zero entries are left out of both
         // the list and applicableUpgradesCount.
         if(0 == entry.getValue()) {
            //Do not display entries with zero count.
            continue;
         }
         // The enum constant name is the key used to fetch the localized label paired with the
         // count.
         String key = entry.getKey().name();
         upgradeCountByComplianceList.add(new NameValuePair(enumDescProvider
                                                            .getUpdateStatus(key), entry.getValue()));
         //Update the applicable count
         if (entry.getKey().equals(UpdateStatus.Missing)
               || entry.getKey().equals(UpdateStatus.Unknown)
               || entry.getKey().equals(UpdateStatus.Conflict)) {
            result.applicableUpgradesCount += entry.getValue();
         }
      }
      // The list holds one name/value pair per non-zero status, in the map's insertion order.
      result.upgradeCountByComplianceStatus = ArrayUtil.toArray(upgradeCountByComplianceList,
              NameValuePair.class);
      
      return result;
   }

   /**
    * Retrieves the compliance information for selected entity.
    * @param ref - the URI of the vCenter Server having remote service invoked.
    * @param managedEntity - a selected entity.
    * @return BaselineComplianceStatus.Status
    * @throws URISyntaxException
    * @throws Exception
    */
   @type("vum:ComplianceManager")
   public Status getEntityComplianceStatusSummary(URI ref, ManagedObjectReference managedEntity)
           throws URISyntaxException, Exception {

      ComplianceStatusManager complianceStatusManager = getComplianceStatusManager(ref);
      BaselineComplianceStatus[] status = null;
      Status result = null;
      // A reference the server no longer knows yields null rather than a fault, as does an entity
      // with no status array.
      try {
         status = complianceStatusManager.queryBaselineComplianceStatus(managedEntity);
      } catch (ManagedObjectNotFound e) {
         return null;
      } catch (NotFound e) {
         return null;
      }
      if (status == null) {
         return null;
      }
      /** Compute compliance state summary for the managed entity.
       */
      for (int i = 0; i < status.length; i++) {
         // Precedence: NotCompliant wins and ends the scan, Incompatible beats Unknown and
         // Compliant, Unknown beats Compliant; e.g. [Compliant, Unknown, Incompatible] gives
         // Incompatible and [Incompatible, Unknown] stays Incompatible.
         BaselineComplianceStatus complianceStatus = status[i];
         if (complianceStatus.status.equals(Status.NotCompliant.toString())) {
            result = Status.NotCompliant;
            break;
         } else if (complianceStatus.status.equals(Status.Incompatible.toString())) {
            // Incompatible overrides any Unknown or Compliant seen earlier, and the Unknown branch
            // below refuses to override it.
            result = Status.Incompatible;
         } else if (complianceStatus.status.equals(Status.Unknown.toString())
                 && !Status.Incompatible.equals(result)) {
            result = Status.Unknown;
         } else if (complianceStatus.status.equals(Status.Compliant.toString())) {
            // Compliant never overrides an earlier Unknown or Incompatible outcome.
            if (result == null) {
               result = Status.Compliant;
            }
         }
      }
      // Null when the array is empty or holds only strings matching none of the four statuses.
      return result;
   }
   
   /**
    * Retrieves the last scan time for selected entity.
    * @param entityRef - a selected entity.
    * @return java.util.Calendar
    */
   @ModelMetadata(type = {"HostSystem", "VirtualMachine"},
         property = "vum:entityLastScanTime")
   public Calendar getEntityLastScanTime(ManagedObjectReference entityRef) {
      // Stays null on any failure; every exception is swallowed so the model property simply reads
      // as absent.
      Calendar lastScanTime = null;
      try {
         UpdateManagerService vumService = getUpdateManagerServiceProvider().
                 getService(entityRef.getServerGuid());
         ComplianceStatusManager complianceStatusManager = vumService.getComplianceStatusManager();
         BaselineComplianceStatus[] baselineCompliances = complianceStatusManager
                 .queryBaselineComplianceStatus(entityRef);

         // No attached baselines means there is no scan data to report.
         if (ArrayUtil.isNullOrEmpty(baselineCompliances)) {
            return null;
         }

         try {
            // All attached baselines are passed so the summary covers the entity against each of
            // them.
            int[] baselineIds = new int[baselineCompliances.length];
            for (int i = 0; i < baselineCompliances.length; i++) {
               baselineIds[i] = baselineCompliances[i].key;
            }
            ComplianceStatusManager.EntityBaselinesComplianceSummary entitySummary = 
                  complianceStatusManager
                  .queryEntityComplianceStatus(entityRef, baselineIds );
            if (entitySummary == null) {
               return null;
            }
            try {
               ComplianceStatusManager.EntityBaselinesCompliance[] entityCompliances = 
               entitySummary.getBaselinesComplianceStatus();
               if (ArrayUtil.isNullOrEmpty(entityCompliances)) {
                  return null;
               }
               
               try {
                  // Only the first entry's lastScanTime is read, whatever the number of entries.
                  ComplianceStatusManager.EntityBaselinesCompliance entityCompliance = entityCompliances[0];
                  lastScanTime = entityCompliance.lastScanTime;
               } catch (Exception e) {
                  // Logged by LoggingAspect.
               }
            } catch (Exception e) {
               // Logged by LoggingAspect.
            }
         } catch (Exception e) {
            // Logged by LoggingAspect.
          }
      } catch (Exception e) {
         // Logged by LoggingAspect.
      }
      // Null unless every step above succeeded and produced at least one entry.
      return lastScanTime;
   }

   /**
    * Computes whether the selected entity in the tree is in a connected state.
    *
    * @param entityRef
    *           An entity to test
    * @return
    *           Returns true if the entity is in connected state,
    *           otherwise returns false(disconnected or not connected).
    * @throws Exception 
    */
   @ModelMetadata(type = { "HostSystem", "VirtualMachine" },
         property = "vum:inConnectedState")
   public Boolean getInConnectedState(ManagedObjectReference entityRef) throws Exception {
      //host & VM
      Object state = _queryExecutor.getProperty(entityRef, "runtime.connectionState");
      // The state's string form is compared case-insensitively with connected, so any other state,
      // such as disconnected, gives false.
      return "connected".equalsIgnoreCase(state.toString());
   }
   
   /**
    * Reports whether the VM is a virtual appliance according to the update manager service of its
    * server; any lookup or remote failure answers false instead of propagating.
    */
   @ModelMetadata(type = "VirtualMachine", property = "vum:isVirtualAppliance")
   public Boolean getIsVirtualAppliance(ManagedObjectReference vm) {
      try {
         UpdateManagerService vumService = getUpdateManagerServiceProvider().getService(
               vm.getServerGuid());

         return vumService.getVirtualApplianceManager().IsVirtualAppliance(vm);
      } catch (Exception e) {
         return false;
      }
   }
   
   /**
    * Checks if the scan action must be enabled over a selected entity.
    * The method should be called only for HostSystem, VirtualMachine, 
    * Datacenter, ClusterComputeResource, VirtualApp and Folder entities.
    *
    * @param entityRef a VirtualMachine, HostSystem, ClusterComputeResource, 
    *        Datacenter, Folder, VApp entity
    * @return If the entity is a VM or host, returns true if the entity 
    * is in connected state, returns false if the entity is in disconnected
    * or not connected state
    * For all other entity types (folder, cluster, vApp or datacenter) returns true 
    * if there is at least one connected host or VM in the subtree.
    * @throws Exception 
    */
   @ModelMetadata(type = {
         "HostSystem", "VirtualMachine",
         "Datacenter", "ClusterComputeResource",
         "VirtualApp", "Folder" 
         }, property = "vum:isScanApplicable")
   public Boolean getIsScanApplicable(ManagedObjectReference entityRef) throws Exception {
      boolean hasConnectedEntities = false;
      // The managed object type decides whose connection states are checked: the entity itself for
      // hosts and VMs, related hosts or VMs for containers.
      Class<?> entityType = ManagedObjectUtil.getType(entityRef);
      
      if (HostSystem.class.equals(entityType)) {
         // Hosts answer from their own runtime.connectionState, read as the host connection state
         // enum.
         HostSystem.ConnectionState hostConnState = 
               (HostSystem.ConnectionState) _queryExecutor
               .getProperty(entityRef, "runtime.connectionState");
         // Compared as a string with connected, case-insensitively, matching the check used in
         // getInConnectedState.
         hasConnectedEntities = "connected".equalsIgnoreCase(hostConnState.toString());
      } else if (VirtualMachine.class.equals(entityType)) {
         VirtualMachine.ConnectionState vmConnState = (VirtualMachine.ConnectionState)
               _queryExecutor.getProperty(entityRef, "runtime.connectionState");
         hasConnectedEntities = "connected".equalsIgnoreCase(vmConnState.toString());
      //anything else: Datacenter, cluster, vApp or Folder
      } else {
         List<PropertyValue> propValues = new ArrayList<PropertyValue>();
         // Datacenter and host folders, clusters and datacenters are judged by their hosts; every
         // other container, such as a VM folder or vApp, by its VMs.
         if (ManagedObjectUtil.isDatacenterFolder(entityRef)
               || ManagedObjectUtil.isHostFolder(entityRef)
               || ClusterComputeResource.class.equals(entityType)
               || Datacenter.class.equals(entityType)) {

            // for datacenters, clusters, datacenter and host folders we retrieve host connection state
            PropertyValue[] vals = _queryExecutor.getPropertyForRelatedObjects(entityRef, "host",
                  HostSystem.class.getName(), "runtime.connectionState");
            // Values from either branch go into one list so the scan below treats both the same
            // way.
            propValues.addAll(Arrays.asList(vals));
         } else {
            // for vm folders and vApps we retrieve vm connection state
            PropertyValue[] vals = _queryExecutor.getPropertyForRelatedObjects(entityRef, "vm",
                  VirtualMachine.class.getName(), "runtime.connectionState");
            propValues.addAll(Arrays.asList(vals));
         }
         //If any is connected then 
         // the action is applicable on the entity.
         for (PropertyValue propValue : propValues) {
            // One connected host or VM is enough; e.g. a cluster with three hosts, one connected,
            // gives true, while a container with no related hosts or VMs gives false.
            if ("connected".equalsIgnoreCase(propValue.value.toString())) {
               hasConnectedEntities = true;
               break;
            }
         }

      }

      // False unless a connected host or VM was found along the chosen branch.
      return hasConnectedEntities;
   }

   /**
    * Retrieve the releasekeys from upgrade type baseline.
    *
    * @param baselines
    *           List of a baselines (patch, staticapiplication, universal baselines)
    * @return List of string  releaseKeys.
    */
   private ArrayList<String> getReleaseKeysFromBaselines(BaselineData[] baselines) {
      // Release keys are deduplicated while keeping first-seen order; e.g. two upgrade baselines
      // sharing one key yield one entry, so that product is fetched once.
      ArrayList<String> releaseKeys = new ArrayList<String>();
      for (BaselineData baseline : baselines) {
         // Move to the next baseline if the current one is not upgrade
         if (!baseline.baselineType.equals(BaselineType.Upgrade.name())) {
            continue;
         }
         
         //Add the release key to the list
         //If it is not already present
         if (!releaseKeys.contains(baseline.upgradeReleaseKey)) {
            releaseKeys.add(baseline.upgradeReleaseKey);
         }
      }
      
      return releaseKeys;
   }
   
   /**
    * Retrieve the IDs from patch type baseline.
    *
    * @param baselines
    *           List of a baselines (patch, statichost, universal baselines)
    * @return List of int baseline Ids.
    */
   private ArrayList<Integer> getPatchBaselineIds(BaselineData[] baselines) {
      // Complement of getReleaseKeysFromBaselines: every baseline whose type is not Upgrade counts
      // as a patch baseline, deduplicated by key in first-seen order.
      ArrayList<Integer> patchBaselineIds = new ArrayList<Integer>();
      for (BaselineData baseline : baselines) {
         // Move to the next baseline if the current one is not patch
         if (baseline.baselineType.equals(BaselineType.Upgrade.name())) {
            continue;
         }
         
         //Add the id to the list
         //If it is not already present
         if (!patchBaselineIds.contains(baseline.key)) {
            patchBaselineIds.add(baseline.key);
         }
      }
      
      return patchBaselineIds;
   }
   
   /**
    * Get upgrade products for releaseKeys.
    *
    * @param ref - the URI of the vCenter Server having remote service invoked.
    * @param baselines
    *          List of a baselines (upgrade type)
    * @return the localized upgrade products.
    */
   private UpgradeProduct[] getUpgradeProductsForReslease(URI  ref, BaselineData[] baselines) 
           throws URISyntaxException, Exception {
      // Starts as an empty array so callers get a non-null result when no upgrade baselines are
      // present.
      UpgradeProduct[] upgrades = new UpgradeProduct[0];
      ArrayList<String> releaseKeys = getReleaseKeysFromBaselines(baselines);
      if (releaseKeys != null && releaseKeys.size() > 0) {
         upgrades = _updatesPropertyAdapter.getUpgrades(ref, releaseKeys.toArray(new String[0]));
      }
      // Localization runs on whatever getUpgrades returned; localizeUpgradeProducts returns early
      // on null.
      localizeUpgradeProducts(upgrades, ref);
      return upgrades;
   }
   
   /**
    * Get the update statuses.
    *
    * @param ref - the URI of the vCenter Server having remote service invoked.
    * @param patchBaselineIds
    *          List of a baselines (patch type)
    * @param selectedEntity
    *          Entity used for calculating the update statuses
    * @return BaselineUpdateStatus[].
    */
   private ComplianceStatusManager.BaselineUpdateStatus[] getUpdateStatuses(URI ref, ArrayList<Integer> patchBaselineIds, 
         ManagedObjectReference selectedEntity) throws URISyntaxException, Exception {
      ComplianceStatusManager.BaselineUpdateStatus[] updateStatuses = null;
      ComplianceStatusManager complianceStatusManager = getComplianceStatusManager(ref);
      // The Integer list is converted before the size check; the remote query runs only for a
      // non-empty list, so with no patch baselines the result is null.
      int[] ids = Utils.convertObjectArrayToIntArray(patchBaselineIds.toArray());

      if (patchBaselineIds.size() > 0) {
         updateStatuses = complianceStatusManager.queryUpdateStatus(selectedEntity, ids);
      }
      
      return updateStatuses;
   }
   
   /**
    * Get the patches for selected baseline(s)
    *
    * @param ref - the URI of the vCenter Server having remote service invoked.
    * @param patchBaselineIds
    *          List of a baselines (patch type)
    * @return SoftwareUpdateInfo[].
    */
   private SoftwareUpdateInfo[] getPatchesForBaseline(URI ref, ArrayList<Integer> patchBaselineIds) 
           throws URISyntaxException, Exception {
      SoftwareUpdateInfo[] result;
      // An empty id list returns an empty array without a remote call, giving localizePatches an
      // array to iterate.
      if (patchBaselineIds.isEmpty()) {
         result = new SoftwareUpdateInfo[0];
      } else {
         List<SoftwareUpdateInfo> patches = 
            _baselinePropertyAdapter.getPatchesForBaselines(ref, patchBaselineIds.toArray());
         // The adapter's list is copied into a typed array for the model object.
         result = ArrayUtil.toArray(patches, SoftwareUpdateInfo.class);
      }
      
      return result;
   }
   
   /**
    * Retrieves the compliance status
    *
    * @param ref - the URI of the vCenter Server having remote service invoked.
    * @param entity
    *        entity used forcompliance status.
    * @param baselineId
    *           - the baseline id.
    * @return UpdateComplianceStatus[]
    */
   private UpdateComplianceStatus[] getDetailsUpdateComplianceStatus(URI ref, ManagedObjectReference entity,
                                                                     int baselineId)
           throws URISyntaxException, Exception {
      ComplianceStatusManager statusManager = getComplianceStatusManager(ref);
      // The spec restricts the detailed query to the one baseline passed in.
      DetailedComplianceStatusSpec spec = new DetailedComplianceStatusSpec();
      spec.baseline = new int[] { baselineId };
      
      UpdateComplianceStatus[] result = null;
      UpdateComplianceStatusCollector collector = null;
      try {

         // The server creates a collector object and returns its reference; the service binds a
         // proxy to it, which is read once and then removed.
         ManagedObjectReference detailedCollectorRef = statusManager
                 .getUpdateComplianceStatus(entity, spec);

         UpdateManagerService vumService = getUpdateManagerServiceProvider().
                 getService(VumRefUtil.getServerGuid(ref));
         collector = (UpdateComplianceStatusCollector) vumService
                 .getManagedObject(detailedCollectorRef,
                         UpdateComplianceStatusCollector.class);
         // NotFound, InvalidArgument and InvalidState leave result null; any other exception
         // propagates after the finally block runs.
         result = collector.getStatus();
      } catch (NotFound e) {
         // Logged by LoggingAspect.
      } catch (InvalidArgument e) {
         // Logged by LoggingAspect.
      } catch (InvalidState e) {
         // Logged by LoggingAspect.
      } finally {
         if (collector != null) {
            // Removal in finally releases the server-side collector whether or not getStatus
            // succeeded; it is skipped when the failure came before the proxy was bound.
            collector.remove();
         }
      }
      
      return result;
   }
   
   /**
    * Retrieves the compliance status
    *
    * @param ref - the URI of the vCenter Server having remote service invoked.
    * @param entity
    *        entity used forcompliance status.
    * @param baselineId
    *           - the baseline id.
    * @return UpgradeComplianceStatus[]
    */
   private UpgradeComplianceStatus[] getDetailsUpgradeComplianceStatus(URI ref, ManagedObjectReference entity,
         int baselineId) throws URISyntaxException, Exception {
      ComplianceStatusManager statusManager = getComplianceStatusManager(ref);
      DetailedComplianceStatusSpec spec = new DetailedComplianceStatusSpec();
      spec.baseline = new int[] { baselineId };
      
      UpgradeComplianceStatus[] result = null;
      UpgradeComplianceStatusCollector collector = null;
      try {

         // The upgrade variant obtains its collector from the same getUpdateComplianceStatus call
         // and differs only in the collector type the reference is bound to.
         ManagedObjectReference detailedCollectorRef = statusManager
                 .getUpdateComplianceStatus(entity, spec);

         UpdateManagerService vumService = getUpdateManagerServiceProvider().
                 getService(VumRefUtil.getServerGuid(ref));
         collector = (UpgradeComplianceStatusCollector) vumService
                 .getManagedObject(detailedCollectorRef,
                         UpgradeComplianceStatusCollector.class);
         // Same outcome rules as the update variant: the three caught faults give null, others
         // propagate.
         result = collector.getStatus();
      } catch (NotFound e) {
         // Logged by LoggingAspect.
      } catch (InvalidArgument e) {
         // Logged by LoggingAspect.
      } catch (InvalidState e) {
         // Logged by LoggingAspect.
      } finally {
         if (collector != null) {
            // Released here for the same reason as in getDetailsUpdateComplianceStatus.
            collector.remove();
         }
      }
      
      return result;
   }
   
   /**
    * Shared lookup that every compliance query starts from: resolves the service by the server
    * GUID held in ref and returns its compliance status manager.
    */
   private ComplianceStatusManager getComplianceStatusManager(URI ref) throws URISyntaxException, 
           Exception {
      UpdateManagerService vumService = getUpdateManagerServiceProvider().
              getService(VumRefUtil.getServerGuid(ref));
      return vumService.getComplianceStatusManager();
   }
   
   /**
    * Adds localization to installation impact and severity of updates.
    * @param ref - the URI of the vCenter Server having remote service invoked.
    * @param patches - the patches to be localized.
    */
   private void localizePatches(SoftwareUpdateInfo[] patches, URI ref) 
           throws URISyntaxException, Exception {
      // Patches are changed in place, so the caller's array carries localized text when passed on
      // to UpdateComplianceData.
      EnumDescriptionProvider enumProvider = getEnumDescriptionProvider(ref);
      
      for (SoftwareUpdateInfo info : patches) {
         //localize the patch's installation impact
         if (info.installationImpact != null) {
            // A fresh array replaces installationImpact rather than overwriting the server's
            // entries one by one.
            String[] localizedArray = new String[info.installationImpact.length];
            for (int i = 0; i < info.installationImpact.length; i++) {
               localizedArray[i] = enumProvider.getInstallationImpact(info.installationImpact[i]);
            }
            info.installationImpact = localizedArray;
         }
         //localize severity
         info.severity = enumProvider.getImpactLevel(info.severity);
      }
   }
   
   /**
    * Adds localization to Upgrade products
    * @param ref - the URI of the vCenter Server having remote service invoked.
    * @param upgrades - the UpgradeProduct to be localized.
    */
   private void localizeUpgradeProducts(UpgradeProduct[] upgrades, URI  ref) 
         throws URISyntaxException, Exception {

      // A null array is accepted and left as is.
      if (upgrades == null) {
         return;
      }

      EnumDescriptionProvider enumProvider = getEnumDescriptionProvider(ref);
      for (UpgradeProduct upgradeProduct : upgrades) {
         // acceptanceLevel is overwritten in place with its localized description.
         upgradeProduct.acceptanceLevel = 
               enumProvider.getAcceptanceLevel(upgradeProduct.acceptanceLevel);
      }
   }
   
   /**
    * Same GUID-based service lookup as getComplianceStatusManager, returning the description
    * provider used by both localization helpers.
    */
   private EnumDescriptionProvider getEnumDescriptionProvider(URI ref) 
           throws URISyntaxException, Exception {
      UpdateManagerService vumService = getUpdateManagerServiceProvider()
              .getService(VumRefUtil.getServerGuid(ref));
      return vumService.getEnumDescriptionProvider();
   }
   
}
