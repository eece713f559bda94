package com.vmware.vum.dataservice.impl;

import com.vmware.vim.binding.integrity.BaselineAttribute;
import com.vmware.vim.binding.integrity.BaselineAttribute.BaselineType;
import com.vmware.vim.binding.integrity.BaselineInfo;
import com.vmware.vim.binding.integrity.BaselineManager;
import com.vmware.vim.binding.integrity.BaselineManager.AssignedEntityGroup;
import com.vmware.vim.binding.integrity.BaselineManager.BaselinesSearchSpec;
import com.vmware.vim.binding.integrity.BaselineManager.TargetBaselineGroup;
import com.vmware.vim.binding.integrity.BaselineManager.UpdateBaselinesGroup;
import com.vmware.vim.binding.integrity.BaselineManager.UpdateGroup;
import com.vmware.vim.binding.integrity.BaselineManager.VmHWScanResult;
import com.vmware.vim.binding.integrity.BaselineManager.VmToolsStatus;
import com.vmware.vim.binding.integrity.BaselineSoftwareUpdates;
import com.vmware.vim.binding.integrity.HostUpgradeBaselineSpec;
import com.vmware.vim.binding.integrity.SoftwareUpdate;
import com.vmware.vim.binding.integrity.SoftwareUpdateInfo;
import com.vmware.vim.binding.integrity.SoftwareUpdateInfo.TargetType;
import com.vmware.vim.binding.integrity.UpdateBaselineInfo;
import com.vmware.vim.binding.integrity.UpdateBaselineSpec;
import com.vmware.vim.binding.integrity.UpdateManager;
import com.vmware.vim.binding.integrity.VcIntegrity;
import com.vmware.vim.binding.integrity.va.UpgradeBaselineSelector;
import com.vmware.vim.binding.integrity.va.UpgradeBaselineSelector.UpgradeAction;
import com.vmware.vim.binding.integrity.va.UpgradeBaselineSpec;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fault.SecurityError;
import com.vmware.vise.data.common.NameValuePair;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.type;
import com.vmware.vise.data.query.util.QueryExecutor;
import com.vmware.vise.util.ArrayUtil;
import com.vmware.vise.util.StringUtil;
import com.vmware.vise.util.feature.FeatureStateService;
import com.vmware.vise.util.feature.names.Feature;
import com.vmware.vum.Utils;
import com.vmware.vum.VumRefUtil;
import com.vmware.vum.client.adapters.updatemanager.UpdateManagerService;
import com.vmware.vum.client.adapters.updatemanager.UpdateManagerServiceProvider;
import com.vmware.vum.model.BaselineData;
import com.vmware.vum.model.ManagedEntityData;
import com.vmware.vum.model.baseline.BaselinesForUpdateQueryParameter;
import com.vmware.vum.model.baseline.BaselinesGroupUpgradesQueryParameter;
import com.vmware.vum.model.baseline.CreateBaselineSpec;
import com.vmware.vum.model.faults.ObjectNotFoundFault;
import com.vmware.vum.model.patches.PatchBundleType;
import com.vmware.vum.model.upgrade.va.VaUpgradeSelectorData;
import com.vmware.vum.util.BaselineUtil;
import com.vmware.vum.util.VumUtil;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Property provider adapter for vum properties related to baselines.
 *
 */
public class BaselinePropertyProviderAdapterImpl extends
BasePropertyProviderAdapterImpl {
   // A string representation of a general host upgrade target component.
   private static final String HOST_GENERAL               =
      SoftwareUpdateInfo.TargetComponent.HOST_GENERAL.toString();

   // A string representation of a general VA upgrade target component.
   private static final String VA_GENERAL                 =
      SoftwareUpdateInfo.TargetComponent.VA_GENERAL.toString();

   // hardware version patch target component
   private static final String VM_HARDWAREVERSION         =
      SoftwareUpdateInfo.TargetComponent.VM_HARDWAREVERSION.toString();

   // Tools patch target component
   private static final String VM_TOOLS                   =
      SoftwareUpdateInfo.TargetComponent.VM_TOOLS.toString();

   /**
    * This is set through the setter rather than the constructor, and must be set before
    * getAssignedEntity runs.
    */
   private QueryExecutor _queryExecutor;
   private final FeatureStateService _featureStateService;

   /**
    * Sets the queryExecutor to set
    *
    * @param queryExecutor queryExecutor to set
    */
   public void setQueryExecutor(QueryExecutor queryExecutor) {
      _queryExecutor = queryExecutor;
   }

   /**
    * Constructs adapter impl object.
    *
    * @param updateManagerServiceProvider Update Manager service provider
    * @param featureStateService Feature state service
    */
   public BaselinePropertyProviderAdapterImpl(
                                      UpdateManagerServiceProvider
                                                   updateManagerServiceProvider,
                                      FeatureStateService featureStateService) {
      super(updateManagerServiceProvider);
      _featureStateService = featureStateService;
   }

   /**
    * Gets the baselines that are not yet directly attached to the given entity
    * and match its target type.
    *
    * @param hostGroupOrVmFolderURI vc:HostGroup or vc:VmFolder
    * @param entity the entity the baselines are to be attached to
    * @return vum.Baseline[]
    * @throws URISyntaxException
    */
   @SuppressWarnings("unchecked")
   @type("vum:BaselineManager")
   public BaselineData[] getBaselinesForAttachment(URI hostGroupOrVmFolderURI,
                                                   ManagedObjectReference entity)
      throws URISyntaxException, Exception {
      // Collects only baselines that pass the filter below; the server's own array is left
      // unchanged.
      List<BaselineData> result = new ArrayList<BaselineData>();

      BaselineManager baselineManager = getBaselineManager(hostGroupOrVmFolderURI);

      // get all the baselines.
      BaselineInfo[] allBaselines = baselineManager.getBaseline();

      // get the list of attached baseline ids that are to be excluded
      HashSet<Integer> attachedBaselineIds = getDirectlyAttachBaselines(hostGroupOrVmFolderURI, entity, false, false);

      boolean isHostType = Utils.isHostType(entity);
      boolean isVmType = Utils.isVmType(entity);

      for (int baselineIndex = 0; baselineIndex < allBaselines.length; baselineIndex++) {
         BaselineInfo baseline = allBaselines[baselineIndex];
         // A baseline is offered only if it is not already directly attached. A host entity takes
         // only HOST baselines, and a VM entity takes VM or VA baselines. An entity that is
         // neither host nor VM gets every unattached baseline regardless of target type.
         if ((!attachedBaselineIds.contains(baseline.key)) &&
          (!isHostType || (baseline.spec.attribute.targetType).equals(TargetType.HOST.name())) &&
          (!isVmType || (baseline.spec.attribute.targetType).equals(TargetType.VM.name()) ||
          (baseline.spec.attribute.targetType).equals(TargetType.VA.name()))) {
            result.add(new BaselineData(baseline));
         }
      }

      // The list is copied into a typed array, which makes the cast succeed.
      return ArrayUtil.toArray(result,
         BaselineData.class);
   }

   /**
    * Gets the patches contained in the given baselines.
    *
    * @param hostOrVmURI vc:Host or vc:VmURI
    * @param baselineIds an array of baseline IDs
    * @return a list of SoftwareUpdateInfo
    * @throws URISyntaxException
    */
   public List<SoftwareUpdateInfo> getPatchesForBaselines(URI hostOrVmURI, Object[] baselineIds)
      throws URISyntaxException, Exception {
      UpdateManagerService vumService =
         getUpdateManagerServiceProvider().getService(VumRefUtil.getServerGuid(hostOrVmURI));

      BaselineManager baselineManager = vumService.getBaselineManager();

      int[] ids = Utils.convertObjectArrayToIntArray(baselineIds);

      UpdateGroup[] updateGroups = baselineManager.queryUpdates(ids);
      List<SoftwareUpdateInfo> result = new ArrayList<SoftwareUpdateInfo>();

      // With no update groups there is nothing to look up, so the update manager is never
      // contacted.
      if (ArrayUtil.isNullOrEmpty(updateGroups)) {
         return result;
      }

      UpdateManager updateManager = vumService.getUpdateManager();

      try {
         // We call vSphere side API to get the set of updates that match
         // the updateId key
         SoftwareUpdate[] updates = updateManager.getSoftwareUpdate(
            updateGroups[0].updateId);

         for (SoftwareUpdate update : ArrayUtil.toSafe(updates,
            SoftwareUpdate.class)) {
            // Only the info part of each update is returned.
            result.add(update.info);
         }
      } catch (SecurityError e) {
         // the query for software updates may fail with a security error;
         // as a workaround all host updates are retrieved and filtered

         Set<Integer> updateIds =
            Utils.intArrayToIntegerSet(updateGroups[0].updateId);
         // Get all host updates
         SoftwareUpdateInfo[] infos = updateManager.getHostUpdate();

         // This is a fallback: every host update is fetched, and only those whose key is in the
         // baseline's update ids are kept.
         for (SoftwareUpdateInfo info : ArrayUtil.toSafe(infos,
            SoftwareUpdateInfo.class)) {
            if (updateIds.contains(info.key)) {
               result.add(info);
            }
         }
      }

      return result;
   }

   /**
    * Gets a single baseline. This
    * is same as getBaselinesForIDs with a one element id array.
    *
    * @param referrerUID String
    * @param baselineId int
    * @return vum.Baseline, or null if none was found
    * @throws URISyntaxException
    */
   public BaselineData getBaseline(String referrerUID, int baselineId, boolean forEditing)
      throws URISyntaxException, Exception {
      BaselineData[] result =
         getBaselinesForIDs(referrerUID, new int[] {baselineId}, forEditing);

      // An id unknown to the server yields null rather than an exception.
      if (ArrayUtil.isNullOrEmpty(result)) {
         return null;
      }

      return result[0];
   }

   /**
    * Gets the baselines with the given IDs.
    *
    * @param referrerUID String
    * @param baselineIds an array of baseline IDs
    * @return vum.Baseline[]
    * @throws URISyntaxException
    */
   public BaselineData[] getBaselinesForIDs(String referrerUID, int[] baselineIds)
      throws URISyntaxException, Exception {
      // Plain lookups build display data, not editing data.
      return getBaselinesForIDs(referrerUID, baselineIds, false);
   }

   public BaselineData[] getBaselinesForIDs(String referrerUID, int[] baselineIds, boolean forEditing)
      throws URISyntaxException, Exception {
      // Null or empty ids return at once without contacting the server.
      if ((baselineIds == null) || (baselineIds.length == 0)) {
         return new BaselineData[0];
      }

      UpdateManagerService service =
         getUpdateManagerServiceProvider().getService(referrerUID);

      BaselineInfo[] baselines = getBaselineInfos(referrerUID, baselineIds);

      // The result has the same length and order as the infos the server returned, which may be
      // fewer than the ids asked for.
      BaselineData[] result = new BaselineData[baselines.length];

      for (int i = 0; i < baselines.length; i++) {
         BaselineInfo bInfo = baselines[i];

         result[i] =
            BaselineUtil.newBaselineData(bInfo, referrerUID, service, forEditing);
      }

      return result;
   }


   /**
    * The server's array is returned as is, with no conversion or filtering.
    */
   public BaselineInfo[] getBaselineInfos(String referrerUID, int[] baselineIds)
      throws URISyntaxException, Exception {
      BaselineManager baselineManager = getBaselineManager(referrerUID);
      return baselineManager.get(baselineIds);
   }

   /**
    * this function retrieves all the baselines of vm or host type, based on the targetType parameter
    *
    * @param referrerUID
    *           the reference to the vum server
    * @param targetType
    *           the target type of the baselines, must not be null
    * @return the array of baseline data
    * @throws Exception
    */
   @type("vum:VcIntegrity")
   public BaselineData[] getBaselines(URI referrerUID, TargetType targetType)
      throws Exception {
     // Passes a null baseline type, so baselines of every type are returned.
     return getBaselines(referrerUID, targetType, null);
   }

   /**
    * this function retrieves all the baselines of vm or host type, based on the targetType parameter
    *
    * @param referrerUID
    *           the reference to the vum server
    * @param targetType
    *           the target type of the baselines, must not be null; VM also includes VA baselines
    * @param baselineType
    *           a type of the baseline, or null for any type
    * @return the array of baseline data
    * @throws Exception
    */
   private BaselineData[] getBaselines(URI referrerUID, TargetType targetType,
                                       BaselineType baselineType) throws Exception {
     // A null target type is rejected before any server call; a null baseline type, by contrast,
     // means any type.
     if (targetType == null) {
       throw new IllegalArgumentException("targetType cannot be null");
     }

     String serverGuid = VumRefUtil.getServerGuid(referrerUID);
     UpdateManagerService service =
        getUpdateManagerServiceProvider().getService(serverGuid);

     BaselineManager baselineManager = service.getBaselineManager();

     BaselineInfo[] baselines = baselineManager.getBaseline();

     // No baselines on the server yields an empty array, never null.
     if (ArrayUtil.isNullOrEmpty(baselines)) {
        return new BaselineData[0];
     }

     List<BaselineData> result = new ArrayList<BaselineData>();

     for (BaselineInfo baseline : baselines) {
       // A null baseline type matches every baseline.
       if ((baselineType == null) ||
           baselineType.name().equals(baseline.spec.attribute.type)) {
         if (targetType.name().equals(baseline.spec.attribute.targetType)) {
           result.add(BaselineUtil.newBaselineDataWithDetails(baseline, serverGuid,
                                                              service));
         }
         // This check and the one above never both match a baseline. Here the requested type is VM
         // and the baseline is VA, so the first check would compare VM with VA. This means no
         // baseline is added twice.
         if (targetType.equals(TargetType.VM) &&
             TargetType.VA.name().equals(baseline.spec.attribute.targetType)) {
           result.add(BaselineUtil.newBaselineDataWithDetails(baseline, serverGuid,
                                                              service));
         }
       }
     }

     return ArrayUtil.toArray(result, BaselineData.class);
   }

   /**
   * @param referrerUID vc:ServerSystem that references the
   *        vum.BaselineManager
   * @param param contains the target type that lets the server know if it should look for VM hardware version upgrade,
   *        host upgrade or virtual appliance upgrades, and the baseline type which lets the server know if it should
   *        look for upgrade or patch baselines.
   * @return the baselines grouped by target component
   * @throws Exception
   */
  @type("vum:VcIntegrity")
  public NameValuePair[] getBaselineGroupUpgrades(URI referrerUID,
                                                  BaselinesGroupUpgradesQueryParameter param)
    throws Exception {
    // The target type is taken from the parameter, so a null parameter is rejected before any
    // field is read.
    if (param == null) {
      throw new IllegalArgumentException("param cannot be null");
    }

    BaselineData[] baselines = getBaselines(referrerUID, param.targetType,
                                            param.baselineType);

    // Host results form one unnamed node. A "none" choice is offered first only when upgrade
    // baselines were requested.
    if (TargetType.HOST.equals(param.targetType)){
      NameValuePair result = new NameValuePair();
      List<Object> baselinesList = new ArrayList<Object>();
      result.value = baselinesList;

      if (BaselineType.Upgrade.equals(param.baselineType)) {
        baselinesList.add(createNoneItem(HOST_GENERAL));
      }

      Collections.addAll(baselinesList, baselines);

      return new NameValuePair[] { result };
    } else {
      NameValuePair vaUpgradesNode = new NameValuePair();
      vaUpgradesNode.name = VumUtil.getLocalizedString("baselineGroup.upgrades.type.vaUpgrade");
      List<Object> vaUpgradesList = new ArrayList<Object>();
      vaUpgradesList.add(createNoneItem(VA_GENERAL)); 
      vaUpgradesNode.value = vaUpgradesList;

      NameValuePair vmHardwareNode = new NameValuePair();
      vmHardwareNode.name = VumUtil.getLocalizedString("baselineGroup.upgrades.type.vmHardware");
      List<Object> vmHardwareList = new ArrayList<Object>();
      vmHardwareList.add(createNoneItem(VM_HARDWAREVERSION));
      vmHardwareNode.value = vmHardwareList;

      NameValuePair vmToolsNode = new NameValuePair();
      vmToolsNode.name = VumUtil.getLocalizedString("baselineGroup.upgrades.type.vmTools");
      List<Object> vmToolsList = new ArrayList<Object>();
      vmToolsList.add(createNoneItem(VM_TOOLS));
      vmToolsNode.value = vmToolsList;

      for (BaselineData baseline : baselines) {
         if (VA_GENERAL.equals(baseline.targetComponent)) {
            vaUpgradesList.add(baseline);
         } else if (VM_HARDWAREVERSION.equals(baseline.targetComponent)) {
            vmHardwareList.add(baseline);
         } else if (VM_TOOLS.equals(baseline.targetComponent)) {
            vmToolsList.add(baseline);
         }
      }

      // Hide VA baselines if the VA removal feature is enabled
      if (_featureStateService.isEnabled(Feature.VUM_VA_Removal)) {
         return new NameValuePair[] { vmHardwareNode, vmToolsNode };
      } else {
         return new NameValuePair[] { vmHardwareNode, vmToolsNode, vaUpgradesNode };
      }
    }
  }

  /**
   * A placeholder entry carrying only a localized name and a target component. It has no baseline
   * id, so it stands for choosing no baseline of that component.
   */
  private BaselineData createNoneItem(String targetComponent) {
    BaselineData baselineData = new BaselineData();
    baselineData.name = VumUtil.getLocalizedString("none");
    baselineData.targetComponent = targetComponent;
    return baselineData;
  }

   /**
    * this function retrieves the patch baselines a patch can be added to,
    * marking those that already include it
    *
    * @param referrerUID
    *           vc:ServerSystem that references the vum.UpdateManager
    * @param updateParam
    *           an object contains key of the update, type of the bundle and target type of the update
    * @return the matching baselines
    * @throws Exception
    */
   @SuppressWarnings("unchecked")
   @type("vum:SoftwareUpdate")
   public BaselineData[] getBaselinesForUpdate(URI referrerUID,
                                               BaselinesForUpdateQueryParameter updateParam)
      throws Exception {
      String serverGuid = VumRefUtil.getServerGuid(referrerUID);

      UpdateManagerService vumService =
         getUpdateManagerServiceProvider().getService(serverGuid);
      BaselineManager baselineManager = vumService.getBaselineManager();

      // get all the baselines.
      BaselineInfo[] baseline = baselineManager.getBaseline();
      List<BaselineData> result = new ArrayList<BaselineData>();

      // get the list of baseline ids that are already mapped to update.
      int[] keys = {updateParam.updateKey};
      UpdateBaselinesGroup[] baselinesForUpdate =
         baselineManager.queryBaselinesForUpdate(keys);
      // This stays null when the server returns no group for the update; isIncluded then reports
      // false for every baseline.
      int[] baselineKeys = null;
      if(!ArrayUtil.isNullOrEmpty(baselinesForUpdate)) {
         baselineKeys = baselinesForUpdate[0].baseline;
      }
      String softwareUpdateTargetType = updateParam.targetType;
      boolean updateIsExtension = PatchBundleType.extension.name().equals(updateParam.bundleType);

      for (BaselineInfo baselineInfo : baseline) {
         // ignore baselines that are not patch type, default baselines, temporary baselines
         if ((baselineInfo instanceof UpdateBaselineInfo) &&
              ! baselineInfo.builtin &&
              StringUtil.isNullOrEmpty(baselineInfo.spec.owner)) {
           boolean baselineIsExtension =
             baselineInfo.spec.attribute.type.equals(BaselineType.Extension.name());
           // An extension baseline accepts only extension bundles, while other baselines accept
           // any bundle type.
           if (baselineIsExtension && !updateIsExtension) {
             // skip extension baselines if update bundle type is not 'extension'
             continue;
           }
           String baselineTargetType = baselineInfo.spec.attribute.targetType;
           // The target type must match exactly. Unlike getBaselines, a VM update is not matched
           // to VA baselines here.
           if (baselineTargetType.equals(softwareUpdateTargetType)) {
              BaselineData baselineData =
                 BaselineUtil.newBaselineData(baselineInfo, serverGuid, vumService, false);
              // Marks baselines that already contain the update, so they can be shown as selected.
              baselineData.included = isIncluded(baselineInfo, baselineKeys);
              result.add(baselineData);
           }
         }
      }

      return ArrayUtil.toArray(result, BaselineData.class);
   }

   /**
    * checks if the baselineKey is present in the baseline key list
    *
    * @param baselineInfo
    *           provides the baseline info
    * @param baselineKeys
    *           list of baseline keys
    * @return true, if the baseline key is present else false
    */
   private boolean isIncluded(BaselineInfo baselineInfo, int[] baselineKeys) {
      // Null or empty keys mean the update is in no baseline.
      if ((baselineKeys == null) || (baselineKeys.length == 0)) {
         return false;
      }

      for (int baselineKey : baselineKeys) {
         if (baselineKey == baselineInfo.key) {
            return true;
         }
      }

      return false;
   }

   /**
    * this function get the hardware scan result of the virtual machine with specified baseline
    *
    * @param referrerUID
    *           the reference to the vum baseline manager
    * @param parameters
    *           the two objects that should be in the order of first vm managed object reference then the baseline id
    *
    * @return VmHWScanResult[] an array of the scan result group
    * @throws Exception
    */
   @type("vum:BaselineManager")
   public VmHWScanResult[] getVmHWScanResult(URI referrerUID, Object[] parameters)
      throws URISyntaxException, Exception {
      // The parameters must be a VM reference followed by an Integer baseline id. Any other order
      // or type throws ClassCastException.
      ManagedObjectReference selectedEntity = (ManagedObjectReference) parameters[0];
      int baselineId =((Integer) parameters[1]).intValue();

      BaselineManager baselineManager = getBaselineManager(referrerUID);
      return baselineManager.queryVMHWScanResult(
            new ManagedObjectReference[] {selectedEntity}, baselineId);
   }

   /**
    * this method get the tools status of the virtual machine
    *
    * @param referrerUID
    *           the reference to the vum baseline manager
    *
    * @param parameters
    *           the object that should be vm managed object reference
    * @return VmToolsStatus[] an array of the vm tools scan result for one vm
    * @throws Exception
    * @throws URISyntaxException
    *           the exception will be thrown if the input format is an unexpected format
    */
   @type("vum:BaselineManager")
   public VmToolsStatus[] getVmToolsStatus(URI referrerUID, Object[] parameters)
      throws URISyntaxException, Exception {
      // Only the first parameter is read, and it must be a VM reference.
      ManagedObjectReference selectedEntity = (ManagedObjectReference) parameters[0];

      BaselineManager baselineManager = getBaselineManager(referrerUID);

      return baselineManager.queryVMToolsStatus(
            new ManagedObjectReference[] {selectedEntity});
   }

   /**
    * this method gets VUM baselineManager
    *
    * @param referrerUID
    *           a reference whose server guid identifies the vum server
    *
    * @return BaselineManager vum baseline manager
    * @throws Exception
    * @throws URISyntaxException
    *           the exception will be thrown if the input format is an unexpected format
    */
   private BaselineManager getBaselineManager(URI referrerUID) throws URISyntaxException, Exception {
      // Every reference is resolved to its server guid, so calls reach the server that owns the
      // reference.
      String serverGuid = VumRefUtil.getServerGuid(referrerUID);
      return getBaselineManager(serverGuid);
   }

   /**
    * this method gets VUM baselineManager
    *
    * @param serverGuid
    *           the server guid of the vum server
    *
    * @return BaselineManager vum baseline manager
    * @throws Exception
    * @throws URISyntaxException
    *           the exception will be thrown if the input format is an unexpected format
    */
   private BaselineManager getBaselineManager(String serverGuid)
         throws URISyntaxException, Exception {
      UpdateManagerService vumService = getUpdateManagerServiceProvider().getService(serverGuid);
      return vumService.getBaselineManager();
   }

   /**
    * this method gets the managed entities that are attached to the specified baseline
    *
    * @param referrerUID
    *           the reference to the vum baseline manager
    * @param baselineId
    *           the baseline id
    *
    * @return ManagedEntityData[] an array of the attached entities, or null if there are none
    * @throws Exception
    */
   @type("vum:BaselineManager")
   public ManagedEntityData[] getAssignedEntity(URI referrerUID, int baselineId) throws Exception {
      BaselineManager baselineManager = getBaselineManager(referrerUID);

      AssignedEntityGroup[] assignedEntities =
         baselineManager.queryAssignedEntity(new int[] {baselineId});
      // No assignment yields null, not an empty array, so callers must check for null.
      if (assignedEntities != null && assignedEntities.length > 0) {
         final ManagedObjectReference[] entities = assignedEntities[0].entity;
         ManagedEntityData[] result = new ManagedEntityData[entities.length];
         String serverGuid = VumRefUtil.getServerGuid(referrerUID);
         for (int i = 0; i < entities.length; i++) {
            // The response array is overwritten in place, so the result entries and the property
            // query below both use references that carry this server's guid rather than the guid
            // the server returned.
            ManagedObjectReference original = entities[i];
            // force the server guid
            entities[i] =
               new ManagedObjectReference(original.getType(),
                                          original.getValue(),
                                          serverGuid);

            ManagedEntityData data = new ManagedEntityData();
            data.managedEntity = entities[i];
            result[i] = data;
         }

         // Four properties are requested for every entity. The nested loop below then costs
         // entities times returned values.
         PropertyValue[] entityNamesAndIconIds =
            _queryExecutor.getProperties(entities,
                          new String[] {"name",
                                        "primaryIconId",
                                        "config.version",
                                        "summary.config.product.version"});

         for (ManagedEntityData resultData : result) {
            for (PropertyValue pv : entityNamesAndIconIds) {
               // Properties are matched to entities by reference value only. Type and server guid
               // are not compared, so two entities with the same value would receive each other's
               // properties.
               if (resultData.managedEntity.getValue()
                  .equals(((ManagedObjectReference) pv.resourceObject).getValue())) {
                  if (pv.propertyName.equals("name")) {
                     resultData.name = ((String) pv.value);
                  } else if (pv.propertyName.equals("primaryIconId")) {
                     resultData.primaryIconId = ((String) pv.value);
                  } else if (pv.propertyName.equals("config.version") ||
                             pv.propertyName.equals("summary.config.product.version")) {
                     resultData.version = ((String) pv.value);
                  }
               }
            }
         }

         return result;
      }

      return null;
   }

   /**
     * Gets identifiers of baselines directly attached to a vSphere entity.
     *
     * @param hostGroupOrVmFolderURI vc:HostGroup or vc:VmFolder
     * @param entity the vSphere entity
     * @param inheritFromParent whether to inherit attached baselines from parent
     * @param includeChild whether to include baselines attached to children
     * @return HashSet<Integer> Collection of baseline IDs which are directly attached to the given vSphere entity
     * @throws URISyntaxException Incorrect reference to vSphere entity
     * @throws Exception
     */
    public HashSet<Integer> getDirectlyAttachBaselines(URI hostGroupOrVmFolderURI,
                                                       ManagedObjectReference entity,
                                                       boolean inheritFromParent,
                                                       boolean includeChild)
       throws URISyntaxException, Exception {
       BaselineManager baselineManager = getBaselineManager(hostGroupOrVmFolderURI);

       // Neither parent nor child attachments are included unless the caller asks for them.
       BaselinesSearchSpec searchSpec =
          new BaselinesSearchSpec(inheritFromParent, includeChild, false);
       TargetBaselineGroup[] attachedBaselines =
          baselineManager.queryForEntity(entity, searchSpec);
       HashSet<Integer> attachedBaselineIds = new HashSet<Integer>();
       // A null answer from the server yields an empty set, and groups without ids are skipped, so
       // callers never receive null.
       if (attachedBaselines != null) {
          // create a set of attached baseline id that needs to be ignored
          for (int index = 0; index < attachedBaselines.length; index++) {
             if (attachedBaselines[index].baselineId != null) {
                attachedBaselineIds.addAll(Utils.intArrayToIntegerArrayList(attachedBaselines[index].baselineId));
             }
          }
       }
       return attachedBaselineIds;
    }

   /**
    * Gets parameters and references required to create a new baseline (based
    * on an existing baseline. Parameters can be used to open 'new baseline'
    * wizard.
    *
    * @param baseline Baseline reference
    * @return Set of required references and parameters
    * @throws Exception
    */
   @type("vum:Baseline")
   public CreateBaselineSpec getCreationSpec(URI baseline) throws Exception {
      String serverGuid = VumRefUtil.getServerGuid(baseline);
      // The reference value must be a decimal baseline id; anything else throws
      // NumberFormatException.
      int baselineId = Integer.parseInt(VumRefUtil.getValue(baseline));

      UpdateManagerService service =
         getUpdateManagerServiceProvider().getService(serverGuid);
      BaselineManager baselineManager = service.getBaselineManager();
      BaselineInfo[] binfos = baselineManager.get(new int[] {baselineId});
      // An unknown id is reported as ObjectNotFoundFault rather than an empty spec.
      if (ArrayUtil.isNullOrEmpty(binfos)) {
         throw new ObjectNotFoundFault(
            VumUtil.getLocalizedMessage(ObjectNotFoundFault.class, baseline.toString()
            ));
      }

      BaselineInfo binfo = binfos[0];
      CreateBaselineSpec result = new CreateBaselineSpec();
      // The new baseline is created on the same server as the one it is copied from.
      result.server = VumRefUtil.newReference(VcIntegrity.class, serverGuid);
      result.name = binfo.spec.name;
      result.description = binfo.spec.description;
      // valueOf throws IllegalArgumentException if the server returns a type name that has no
      // matching constant.
      result.type = BaselineAttribute.BaselineType.valueOf(binfo.spec.attribute.type);
      result.targetType = TargetType.valueOf(binfo.spec.attribute.targetType);
      // Specs of any other kind leave the release key, selectors and patch fields unset in the
      // result.
      if (binfo.spec instanceof HostUpgradeBaselineSpec) {
         HostUpgradeBaselineSpec spec = (HostUpgradeBaselineSpec) binfo.spec;
         result.upgradeReleaseKey = spec.upgradeReleaseKey;
      } else if (binfo.spec instanceof UpgradeBaselineSpec) {
         UpgradeBaselineSpec spec = (UpgradeBaselineSpec) binfo.spec;
         // Null selectors yield a zero-length array, never null, so callers can iterate without a
         // check.
         int selectorsCount = ArrayUtil.isNullOrEmpty(spec.selectors) ? 0 : spec.selectors.length;
         result.upgradeSelectors = new VaUpgradeSelectorData[selectorsCount];
         for (int i = 0; i < selectorsCount; i++) {
            UpgradeBaselineSelector selector = spec.selectors[i];
            VaUpgradeSelectorData selectorData = new VaUpgradeSelectorData();
            // Vendor
            selectorData.vendor = new NameValuePair(selector.vendorName, selector.productId.vendorUuid);
            // Product
            selectorData.product = new NameValuePair(selector.productName, selector.productId.productRid);
            // Version
            UpgradeAction action = UpgradeAction.valueOf(selector.action);
            switch (action) {
               case DontUpgrade:
                  selectorData.version = new NameValuePair(VumUtil.getLocalizedString("upgradeOptions.version.dontUpgrade"),
                                                           UpgradeAction.DontUpgrade.name());
                  break;
               // All "latest" variants collapse to the plain Latest value, so the severity
               // threshold of the selector is not carried into the creation spec.
               case Latest:
               case LatestModerate:
               case LatestImportant:
               case LatestCritical:
                  selectorData.version = new NameValuePair(VumUtil.getLocalizedString("upgradeOptions.version.latest"),
                                                           UpgradeAction.Latest.name());
                  break;
               case SpecificVersion:
                  // For a specific version, the version string serves as both label and value.
                  selectorData.version = new NameValuePair(selector.version, selector.version);
                  break;
               // This is reached only for actions not listed above. An action string that names no
               // constant already fails in valueOf before the switch.
               default:
                  selectorData.version = new NameValuePair(VumUtil.getLocalizedString("upgradeOptions.version.unknown"),
                                                           action.name());
                  break;
            }
            result.upgradeSelectors[i] = selectorData;
         }
      } else if (binfo.spec instanceof UpdateBaselineSpec) {
         // Patch baseline
         UpdateBaselineSpec spec = (UpdateBaselineSpec) binfo.spec;
         // Example: updates 1 and 2 with a null query and no exclusions give fixed = true. The
         // same ids with any non-null query give false.
         BaselineSoftwareUpdates patches = spec.updates;
         result.query = patches.query;
         result.updateId = patches.updateId;
         result.excludeUpdateId = patches.excludedUpdateId;
         // Fixed means a patch baseline contains patches listed in updateId,
         // but nothing else (query and excluded are empty).
         result.fixed = !Utils.isNullOrEmpty(patches.updateId) &&
                        (patches.query == null) && 
                        Utils.isNullOrEmpty(patches.excludedUpdateId);
      }

      return result;
   }

}
