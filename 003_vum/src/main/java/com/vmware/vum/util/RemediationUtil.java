package com.vmware.vum.util;

import com.vmware.vim.binding.integrity.BaselineComplianceStatus;
import com.vmware.vim.binding.integrity.BaselineGroupManager;
import com.vmware.vim.binding.integrity.BaselineInfo;
import com.vmware.vim.binding.integrity.BaselineManager;
import com.vmware.vim.binding.integrity.ComplianceStatusManager;
import com.vmware.vim.binding.integrity.HostUpgradeBaselineSpec;
import com.vmware.vim.binding.integrity.SoftwareUpdateInfo;
import com.vmware.vim.binding.integrity.UpgradeProductManager;
import com.vmware.vim.binding.vim.AboutInfo;
import com.vmware.vim.binding.vim.HostSystem;
import com.vmware.vim.binding.vim.host.InternalConfigManager;
import com.vmware.vim.binding.vim.host.LoadEsxManager;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.common.NameValuePair;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.util.ArrayUtil;
import com.vmware.vise.util.StringUtil;
import com.vmware.vise.util.Version;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vum.Utils;
import com.vmware.vum.client.adapters.updatemanager.EnumDescriptionProvider;
import com.vmware.vum.client.adapters.updatemanager.UpdateManagerService;
import com.vmware.vum.model.RemediationBaselineData;
import com.vmware.vum.model.patches.EntityUpdateStatus;
import com.vmware.vum.model.remediation.BaselineGroupAndTypeData;
import com.vmware.vum.model.remediation.HostStageInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RemediationUtil {

   private static final Log _logger = LogFactory.getLog(RemediationUtil.class);

   public static final HostStageInfo[] EMPTY_HOST_STAGING_DATA_ARRAY = new HostStageInfo[0];

   // VUM privilege IDs:
   private static final String STAGE_PRIVILEGE_ID = "VcIntegrity.Updates.com.vmware.vcIntegrity.Stage";
   public static final String REMEDIATE_PRIVILEGE_ID = "VcIntegrity.Updates.com.vmware.vcIntegrity.Remediate";

   private static final Version LOAD_ESX_MIN_SUPPORTED_VERSION = new Version("6.6.2");

   /**
    * Creates an array of HostStageInfo objects from entity compliance statuses.
    * 
    * @param  hostPropertyValues  The host property values.
    * @param  statuses  Array of entity compliance statuses.
    * @param  vumService  The UmService object.
    * @param  filterForStaging  If set to true, only hosts on which the current user has
    *    VC privilege VcIntegrity.Updates.com.vmware.vcIntegrity.Stage are included in the results.
    *    If set to false, only hosts on which the current user has VC privilege
    *    VcIntegrity.Updates.com.vmware.vcIntegrity.Remediate are included in the result.
    * @param  checkLoadEsxSupported  If set to true, try to check if LoadEsx is supported
    *    on each of the hosts returned in the result.
    */
   public static HostStageInfo[] buildHostStagingDatas(PropertyValue[] hostPropertyValues,
         ComplianceStatusManager.EntityComplianceStatus[] statuses,
         UpdateManagerService vumService, boolean filterForStaging,
         boolean checkLoadEsxSupported) {
      // Without statuses there is nothing to pair with hosts, so the shared empty array is
      // returned and no host properties are read.
      if (ArrayUtil.isNullOrEmpty(statuses)) {
         return EMPTY_HOST_STAGING_DATA_ARRAY;
      }

      Map<ManagedObjectReference, HostInfo> hostInfoMap =
            getHostInfosByRef(hostPropertyValues, filterForStaging);
      Set<ManagedObjectReference> hostRefs = hostInfoMap.keySet();
      // The list gets one entry per status of an authorized, connected host, filled in the order
      // the statuses come.
      List<HostStageInfo> result = new ArrayList<HostStageInfo>();

      for (ComplianceStatusManager.EntityComplianceStatus status : statuses) {
         ManagedObjectReference entityRef = status.getEntity();
         if (!hostRefs.contains(entityRef)) {
            continue;
         }

         UpdatesStageInfo stageInfo = new UpdatesStageInfo(status);
         HostInfo hostInfo = hostInfoMap.get(entityRef);
         HostStageInfo hostData = new HostStageInfo();

         // initialize the stage info for the host:
         hostData.hostRef = entityRef;
         hostData.hostName = hostInfo.name;
         hostData.primaryIconId = hostInfo.primaryIconId;
         hostData.hostVersion = hostInfo.versionLabel;
         hostData.inCluster = hostInfo.inCluster;
         hostData.stagedPatchesLabel = stageInfo.getTotalVsStagedPatchesLabel();
         hostData.stagedExtensionLabel = stageInfo.getTotalVsStagedExtensionsLabel();
         hostData.upgradesLabel = stageInfo.getUpgradesLabel(vumService);
         hostData.lastScanTime = status.getLastScanTime();

         // LoadEsx support is queried only for remediation, never for staging, because each check
         // makes calls to the host.
         if (checkLoadEsxSupported && !filterForStaging) {
            hostData.loadEsxSupported = 
               isLoadEsxSupported(entityRef, hostInfo.version);
         }

         result.add(hostData);
      }

      return result.toArray(EMPTY_HOST_STAGING_DATA_ARRAY);
   }
   
   private static boolean isLoadEsxSupported(ManagedObjectReference hostRef, String hostVersion) {
      try {
         Version version = new Version(hostVersion);
         // Hosts older than 6.6.2 return false before any call to the host. For example, "6.5.0"
         // compares below "6.6.2".
         if (version.compareTo(LOAD_ESX_MIN_SUPPORTED_VERSION) < 0) {
            return false;
         }
         HostSystem host = (HostSystem) ManagedObjectUtil.getManagedObject(hostRef);
         
         InternalConfigManager internalConfigManager = host.retrieveInternalConfigManager();
         // If the host exposes no internal config manager or no LoadEsx manager, LoadEsx is
         // treated as unsupported.
         if (internalConfigManager == null || internalConfigManager.loadEsxManager == null) {
            return false;
         }
         
         ManagedObjectReference loadEsxManagerRef = internalConfigManager.loadEsxManager;
         LoadEsxManager loadEsxManager = (LoadEsxManager) ManagedObjectUtil.getManagedObject(loadEsxManagerRef);
         return loadEsxManager.queryLoadEsxSupported();
         
      } catch (Exception e) {
         _logger.error("Error while calling isFastRebootSupported for " + hostRef, e);
      }
      
      return false;
   }

   /**
    * @param name The name of the baseline category.
    * @return A BaselineGroupAndTypeData representing the category used to group baseline group and baseline type items.
    */
   public static BaselineGroupAndTypeData createGroupAndTypeCategoryData(String name) {
      BaselineGroupAndTypeData groupData = new BaselineGroupAndTypeData();
      groupData.isCategory = true;
      groupData.name = name;
      groupData.isSelected = false;

      return groupData;
   }

   /**
    * Creates a BaselineGroupData object from a BaselineGroupManager.BaselineGroupInfo object. The RemediationBaselineData objects
    * associated with the group are looked up in the baselinesMap argument and added to the result for the user's reference.
    * 
    * @param vumService UpdateManagerService object.
    * @param group BaselineGroupManager.BaselineGroupInfo object to convert.
    * @param baselinesMap HashMap of RemediationBaselineData keyed by baseline id.
    * @param selectedEntityGuid The Entity Guid of the baseline on which the 
    *    Baseline Remediation Wizard was invoked. This parameter will be 
    *    null if the remediation was triggered from the Inventory tree.  
    * @return The baseline group as a BaselineGroupAndTypeData object
    */
   public static BaselineGroupAndTypeData createGroupItemData(UpdateManagerService vumService,
                                                              BaselineGroupManager.BaselineGroupInfo group,
                                                              HashMap<Integer, RemediationBaselineData> baselinesMap,
                                                              String selectedEntityGuid) {
      BaselineGroupAndTypeData groupData = new BaselineGroupAndTypeData();
      groupData.isCategory = false;
      groupData.isBaselineGroup = true;
      groupData.key = group.getKey();
      groupData.name = group.getName();
      groupData.description = group.getDescription();
      groupData.isSelected = false;
      
      int[] groupBaselines = group.getBaseline();
     
      if (groupBaselines != null && groupBaselines.length > 0) {
         
         // baseline group contains baselines
         RemediationBaselineData[] groupBaselinesData = new RemediationBaselineData[group.getBaseline().length];
         
         int index = 0;
         for (int baselineKey : group.getBaseline()) {
            RemediationBaselineData baseline = baselinesMap.get(baselineKey);

            if (baseline != null) {
              groupBaselinesData[index++] = baseline;
            }
         }
         
         groupData.baselines = Arrays.copyOf(groupBaselinesData, index);
         
      }
      
      return groupData;
   }

   /**
    * Creates a BaselineGroupData object from baseline type.
    * 
    * @param name to be displayed for the type.
    * @param type internal type
    * @param listBaselines list of baselines that belong to the type
    * @param allowMultipleBaselineSelection indicates if user can select multiple baselines belonging to this type
    * @return The baseline type as a BaselineGroupAndTypeData object
    */
   public static BaselineGroupAndTypeData createTypeItemData(String name, 
                                                             String type, 
                                                             ArrayList<RemediationBaselineData> listBaselines,
                                                             boolean allowMultipleBaselineSelection) {
     
      BaselineGroupAndTypeData groupData = new BaselineGroupAndTypeData();
      
      groupData.isCategory = false;
      groupData.isBaselineGroup = false;
      groupData.key = type;
      groupData.name = name;
      groupData.isSelected = false;
      groupData.allowMultipleBaselineSelection = allowMultipleBaselineSelection;
      
      // listBaselines must not be null. Its order is kept in the array.
      groupData.baselines = listBaselines.toArray(new RemediationBaselineData[0]);
     
      return groupData;
   }

   /**
    * Returns a list of EntityUpdateStatus from update statuses by entity and
    * entity name and primary icon map objects.
    *
    * @param updateStatusesByEntity      Map<EntityUpdateStatus> object.
    * @param propsByEntity               Map<EntityNameAndIconId> object,
    *                                    with name = entity name
    *                                    value = primary icon id
    * @param enumDescProvider            EnumDescriptionProvider object.
    * @return The entity update statuses, or an empty array if either map is empty.
    */
   public static EntityUpdateStatus[] buildEntityUpdateStatuses(
         Map<ManagedObjectReference, ComplianceStatusManager.UpdateStatus> updateStatusesByEntity,
         Map<ManagedObjectReference, NameValuePair> propsByEntity,
         EnumDescriptionProvider enumDescProvider) {
      // If either map is empty, the result is empty, even when the other map has entries.
      if (updateStatusesByEntity.isEmpty() || propsByEntity.isEmpty()) {
         return new EntityUpdateStatus[0];
      }

      EntityUpdateStatus[] result =
            new EntityUpdateStatus[updateStatusesByEntity.keySet().size()];

      int i = 0;
      for (ManagedObjectReference entityRef : updateStatusesByEntity.keySet()) {
         EntityUpdateStatus entityStatus = new EntityUpdateStatus();
         ComplianceStatusManager.UpdateStatus updateStatus = updateStatusesByEntity.get(entityRef);
         // Every entity in updateStatusesByEntity must also be in propsByEntity. Otherwise
         // entityNameAndIconId is null and the next line throws.
         NameValuePair entityNameAndIconId = propsByEntity.get(entityRef);
         entityStatus.entityName = entityNameAndIconId.name;
         // The pair's value holds the primary icon id and must be a String.
         entityStatus.primaryIconId = (String)entityNameAndIconId.value;
         entityStatus.updateStatus = updateStatus;
         entityStatus.updateStatusLabel = enumDescProvider.getUpdateStatus(updateStatus.name());
         result[i++] = entityStatus;
      }

      return result;
   }

   /**
    * Builds a map of last entity scan time by entity.
    *
    * @param statuses  statused with last scan time
    * @return  Returns a map of last entity scan time by entity.
    */
   public static Map<ManagedObjectReference, Calendar> buildLastScanTimeByEntityMap(
         List<ComplianceStatusManager.EntityComplianceStatus> statuses) {
      Map<ManagedObjectReference, Calendar> result = new HashMap<ManagedObjectReference, Calendar>();
      for (ComplianceStatusManager.EntityComplianceStatus status : statuses) {
         // If an entity appears more than once, its last status's scan time wins.
         result.put(status.entity, status.lastScanTime);
      }
      return result;
   }

   /**
    * @param entityRef The entity to check.
    * @return Returns true if any baseline is attached on the entity.
    */
   public static boolean hasAnyAttachedBaselines(ManagedObjectReference entityRef,
                                                 UpdateManagerService vumService)
                                                       throws Exception {
      ComplianceStatusManager complianceMgr = vumService.getComplianceStatusManager();
      BaselineComplianceStatus[] baselineCompliances =
            complianceMgr.queryBaselineComplianceStatus(entityRef);
      // A null or empty compliance array counts as no attached baselines. Query failures reach the
      // caller.
      return !ArrayUtil.isNullOrEmpty(baselineCompliances);
   }

   /**
    * Get a map of baseline infos by baseline key.
    *
    * @param baselineKeys  Array of baseline keys to get.
    * @param vumService  UmService object.
    * @return  The map.
    */
   public static Map<Integer, BaselineInfo> getBaselineInfosByKey(int[] baselineKeys,
         UpdateManagerService vumService) {
      Map<Integer, BaselineInfo> result = new HashMap<Integer, BaselineInfo>();
      // A null or empty key array returns an empty map without calling the baseline manager.
      if (baselineKeys == null || baselineKeys.length == 0) {
         return result;
      }

      BaselineManager baselineMgr = vumService.getBaselineManager();
      BaselineInfo[] baselines = baselineMgr.get(baselineKeys);
      // Keys the manager does not return are simply absent from the map, so callers must handle
      // null lookups.
      for (BaselineInfo baseline : ArrayUtil.toSafe(baselines, BaselineInfo.class)) {
         result.put(new Integer(baseline.getKey()), baseline);
      }

      return result;
   }

   /**
    * Builds a map of HostInfo objects by host ref from an array of host property
    * values.
    */
   private static Map<ManagedObjectReference, HostInfo> getHostInfosByRef(PropertyValue[] propertyValues,
         boolean filterForStaging) {
      Map<ManagedObjectReference, HostInfo> hostInfoMap = new HashMap<ManagedObjectReference, HostInfo>();
      if (ArrayUtil.isNullOrEmpty(propertyValues)) {
         return hostInfoMap;
      }

      // Staging filters on the stage privilege, and remediation filters on the remediate
      // privilege.
      String requiredPrivilege = filterForStaging ? STAGE_PRIVILEGE_ID : REMEDIATE_PRIVILEGE_ID;

      // map of hosts and privileges from the property values:
      Set<ManagedObjectReference> authorizedHosts = new HashSet<ManagedObjectReference>();
      Set<ManagedObjectReference> connectedHosts = new HashSet<ManagedObjectReference>();

      // map of hosts and data by properties:
      for (PropertyValue propValue : propertyValues) {
         ManagedObjectReference hostRef = (ManagedObjectReference) propValue.resourceObject;
         if ("grantedPrivileges".equals(propValue.propertyName)) {
            String[] grantedPrivileges = (String[]) propValue.value;
            if (ArrayUtil.contains(requiredPrivilege, grantedPrivileges)) {
               authorizedHosts.add(hostRef);
            }
         } else if ("runtime.connectionState".equals(propValue.propertyName) && "connected".equalsIgnoreCase(propValue.value.toString())) {
            connectedHosts.add(hostRef);
         }
      }

      // leave only connected hosts with required permissions into the map:
      for (ManagedObjectReference host : authorizedHosts) {
         if (connectedHosts.contains(host)) {
            hostInfoMap.put(host, new HostInfo());
         }
      }

      // The second pass exists because a host's properties arrive as separate entries in any
      // order. Whether a host is both authorized and connected is only known after the first pass,
      // so its fields can only be filled in afterwards.
      for (PropertyValue propValue : propertyValues) {
         ManagedObjectReference hostRef = (ManagedObjectReference) propValue.resourceObject;

         if ("grantedPrivileges".equals(propValue.propertyName) ||
             "runtime.connectionState".equals(propValue.propertyName)) {
            continue; // skip privileges and connection state properties
         }

         HostInfo hostInfo = hostInfoMap.get(hostRef);

         // The host is not connected or does not have the required permission.
         // Skip it.
         if (hostInfo == null) {
            continue;
         }
         if ("name".equals(propValue.propertyName)) {
            hostInfo.name = propValue.value.toString();
         } else if ("primaryIconId".equals(propValue.propertyName)) {
            hostInfo.primaryIconId = propValue.value.toString();
         } else if ("summary.config.product".equals(propValue.propertyName)) {
            AboutInfo ai = (AboutInfo) propValue.value;
            hostInfo.version = ai.getVersion();
            // The label joins the product name and version with a space. For example, name "ESXi"
            // and version "6.7.0" give "ESXi 6.7.0".
            hostInfo.versionLabel = String.format("%s %s", ai.getName(), ai.getVersion());
         } else if ("isStandalone".equals(propValue.propertyName)) {
            // If the isStandalone property is absent, inCluster stays null, not false.
            hostInfo.inCluster = !((Boolean) propValue.value).booleanValue();
         }
      }

      return hostInfoMap;
   }

   /** Struct class to keep host info for a host. */
   private static class HostInfo {
      public String name;
      public String primaryIconId;
      public String version;
      public String versionLabel;
      public Boolean inCluster;
   }

   /** Struct class to keep the stage info and upgrades info for a host. */
   private static class UpdatesStageInfo {
      /**
       * Counts add up over all of the entity's update status summaries that carry a status.
       */
      private int _patches = 0;
      private int _stagedPatches = 0;
      private int _extensions = 0;
      private int _stagedExtensions = 0;
      private int _upgrades = 0;
      private final ComplianceStatusManager.EntityComplianceStatus _complianceStatus;

      public UpdatesStageInfo(ComplianceStatusManager.EntityComplianceStatus complianceStatus) {
         _complianceStatus = complianceStatus;

         for (ComplianceStatusManager.UpdateStatusSummary summary : ArrayUtil.toSet(_complianceStatus.getUpdateStatus())) {
            updateValues(summary);
         }
      }

      private void updateValues(ComplianceStatusManager.UpdateStatusSummary summary) {
         String complianceStatus = summary.getStatus();
         // Summaries with a null or empty status add nothing to any count.
         if (StringUtil.isNullOrEmpty(complianceStatus)) {
            return;
         }

         _patches += Utils.toInt(summary.getPatchCount());
         _stagedPatches += Utils.toInt(summary.getStagedPatchCount());
         _extensions += Utils.toInt(summary.getExtensionCount());
         _stagedExtensions += Utils.toInt(summary.getStagedExtensionCount());
         _upgrades += Utils.toInt(summary.getUpgradeCount());
      }

      public String getTotalVsStagedPatchesLabel() {
         // The label is empty when there are no patches. Otherwise the format gets the total and
         // then the staged count, for example 5 patches with 2 staged gives "5" and "2".
         if (_patches == 0) {
            return "";
         }
         return VumUtil.getLocalizedString("hostStaging.stagedUpdatesLabel.format",
               String.valueOf(_patches), String.valueOf(_stagedPatches));
      }

      public String getTotalVsStagedExtensionsLabel() {
         // Same rule as for patches: the label is empty when there are no extensions, and
         // otherwise shows the total and then the staged count.
         if (_extensions == 0) {
            return "";
         }
         return VumUtil.getLocalizedString("hostStaging.stagedUpdatesLabel.format",
               String.valueOf(_extensions), String.valueOf(_stagedExtensions));
      }

      public String getUpgradesLabel(UpdateManagerService vumService) {
         String result= "";

         // Without upgrades or without attached baselines, no baselines are fetched and the label
         // stays empty.
         if (_upgrades == 0 || Utils.isNullOrEmpty(_complianceStatus.getBaseline())) {
            return result;
         }

         // All attached baselines are fetched in one call, and each key is then looked up in the
         // map.
         Map<Integer, BaselineInfo> baselinesByKey = getBaselineInfosByKey(_complianceStatus.getBaseline(), vumService);
         // The keys are walked in the entity's baseline order. When more than one host upgrade
         // baseline is attached, the last one wins the label.
         for (Integer blKey: Utils.intArrayToIntegerArrayList(_complianceStatus.getBaseline())) {
            BaselineInfo baselineInfo = baselinesByKey.get(blKey);
            if (!BaselineUtil.isUpgradeBaseline(baselineInfo)) {
               continue;
            }

            String targetType = baselineInfo.getSpec().getAttribute().getTargetType();
            // Only upgrade baselines that target hosts give a label. This check is what allows the
            // spec to be cast to HostUpgradeBaselineSpec.
            if ((SoftwareUpdateInfo.TargetType.HOST.toString()).equalsIgnoreCase(targetType)) {
               result = getHostUpgradeName(vumService, (HostUpgradeBaselineSpec) baselineInfo.getSpec());
            }
         }

         return result;
      }

      private static String getHostUpgradeName(UpdateManagerService vumService, HostUpgradeBaselineSpec baselineSpec) {
         String result = "";
         String releaseKey = baselineSpec.getUpgradeReleaseKey();
         try {
            UpgradeProductManager.UpgradeProduct upgradeProduct = UpgradesUtil.getUpgradeProductForRelease(vumService, releaseKey);
            if (upgradeProduct != null) {
               result = upgradeProduct.getName();
            }
         } catch (Exception e) {
            _logger.error("Error while searching for host upgrade with release key: " + releaseKey, e);
         }

         return result;
      }
   }
}
