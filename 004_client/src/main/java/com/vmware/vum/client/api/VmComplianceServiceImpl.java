/*
 * Serves VM Tools and VM hardware upgrade compliance data to the client, and starts scans and
 * tools auto-update changes. Each request turns a context object uid into a managed object
 * reference and picks the Update Manager service that owns it. It then queries that service's
 * baseline and compliance managers for the predefined tools or hardware baseline. The list and
 * statistics methods first require that baseline to be attached directly to the server's root
 * folder, and otherwise return a model carrying only the unsupported flag. VM and cluster data
 * come from the data service and are joined with per-VM scan results held in maps keyed by VM
 * reference. Operations that create a server task pass it to the async task monitor.
 */
package com.vmware.vum.client.api;

import static com.vmware.vim.binding.integrity.SoftwareUpdateInfo.TargetComponent.VM_HARDWAREVERSION;
import static com.vmware.vim.binding.integrity.SoftwareUpdateInfo.TargetComponent.VM_TOOLS;

import com.vmware.vim.binding.integrity.BaselineInfo;
import com.vmware.vim.binding.integrity.BaselineManager;
import com.vmware.vim.binding.integrity.ComplianceStatusManager;
import com.vmware.vim.binding.integrity.EntityToolsUpgradeOption;
import com.vmware.vim.binding.integrity.SoftwareUpdateInfo;
import com.vmware.vim.binding.integrity.UpdateManager;
import com.vmware.vim.binding.integrity.VUMTaskManager;
import com.vmware.vim.binding.integrity.VcIntegrityRemediateOption;
import com.vmware.vim.binding.integrity.fault.EnterMaintenanceModeFailure;
import com.vmware.vim.binding.integrity.fault.NoEntities;
import com.vmware.vim.binding.integrity.fault.ScanFailure;
import com.vmware.vim.binding.vim.ClusterComputeResource;
import com.vmware.vim.binding.vim.vm.ToolsConfigInfo;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fault.InvalidArgument;
import com.vmware.vise.data.query.ObjectReferenceService;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vum.client.OperationResult;
import com.vmware.vum.client.VmHardwareStatus;
import com.vmware.vum.client.compliance.VmComplianceService;
import com.vmware.vum.client.compliance.dto.ScanModel;
import com.vmware.vum.client.compliance.dto.VmComplianceModel;
import com.vmware.vum.client.compliance.dto.VmHardwareClusterStatisticsViewModel;
import com.vmware.vum.client.compliance.dto.VmHardwareComplianceModel;
import com.vmware.vum.client.compliance.dto.VmHardwareListItemModel;
import com.vmware.vum.client.compliance.dto.VmHardwareViewModel;
import com.vmware.vum.client.compliance.dto.VmToolsAutoUpdateOnRebootSpec;
import com.vmware.vum.client.compliance.dto.VmToolsClusterStatisticsViewModel;
import com.vmware.vum.client.compliance.dto.VmToolsComplianceModel;
import com.vmware.vum.client.compliance.dto.VmToolsStatus;
import com.vmware.vum.client.compliance.dto.VmToolsViewModel;
import com.vmware.vum.client.dataservice.QueryUtil;
import com.vmware.vum.client.exceptions.DataServiceException;
import com.vmware.vum.client.exceptions.UpdateManagerException;
import com.vmware.vum.client.exceptions.UpdateManagerInternalException;
import com.vmware.vum.client.remoting.VumService;
import com.vmware.vum.client.remoting.VumServiceProvider;
import com.vmware.vum.client.util.ObjectReferenceHelper;
import com.vmware.vum.client.util.ScanSpecFactory;
import com.vmware.vum.client.util.VmComplianceStatsModelBuilder;
import com.vmware.vum.client.util.VmHardwareClusterListItemModelBuilder;
import com.vmware.vum.client.util.VmHardwareListItemModelBuilder;
import com.vmware.vum.client.util.VmToolsClusterStatisticsListItemModelBuilder;
import com.vmware.vum.client.util.VmToolsListItemModelBuilder;
import com.vmware.vum.client.util.VmUpgradesUtil;
import com.vmware.vum.client.websocket.AsyncTaskMonitor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Relies on the objectReferenceHelper, vumServiceProvider, LOG and logWarning members it inherits,
 * since none of them are declared here.
 */
class VmComplianceServiceImpl extends ComplianceServiceImpl implements VmComplianceService {
   /**
    * VM, NAME and HOST_NAME are property names read through QueryUtil. ALL_CLUSTERS and
    * DC_CLUSTERS are relation names passed to getPropertiesForRelatedObjects, and DC_CLUSTERS is
    * chosen only when the context is a datacenter.
    */
   private static final String VM = "vm";
   private static final String NAME = "name";
   private static final String HOST_NAME = "hostName";
   private static final String ALL_CLUSTERS = "allClusters";
   private static final String DC_CLUSTERS = "cluster";

   /**
    * Receives the task references returned by configureToolsUpgradeOption and scan, together with
    * the task manager of the same service.
    */
   private final AsyncTaskMonitor asyncTaskMonitor;

   /**
    * Holds the enum constant's name, which is compared with the raw
    * config.tools.toolsUpgradePolicy string. An equal value is shown in the tools list as
    * auto-update on reboot.
    */
   private static final String UPGRADE_AT_POWER_CYCLE = ToolsConfigInfo.UpgradePolicy.upgradeAtPowerCycle
         .name();

   VmComplianceServiceImpl(ObjectReferenceService objectReferenceService,
         VumServiceProvider vumServiceProvider, AsyncTaskMonitor asyncTaskMonitor) {
      super(objectReferenceService, vumServiceProvider);
      this.asyncTaskMonitor = asyncTaskMonitor;
   }

   /**
    * Only the first entry of each compliance list is used, even if the context yields several.
    * When a list is empty, the matching field is left unset.
    */
   @Override
   public VmComplianceModel getVmCompliance(String contextObjectUri)
         throws UpdateManagerException {
      VmComplianceModel result = new VmComplianceModel();

      List<VmToolsComplianceModel> vmToolsCompliances = getVmToolsCompliance(contextObjectUri);
      VmToolsComplianceModel vmToolsComplianceModel = !vmToolsCompliances.isEmpty() ?
              vmToolsCompliances.get(0) : null;
      if (vmToolsComplianceModel != null) {
         result.vmToolsComplianceModel = (vmToolsComplianceModel);
      }
      List<VmHardwareComplianceModel> vmHardwareCompliances =
              getVmHardwareCompliance(contextObjectUri);
      VmHardwareComplianceModel vmHardwareComplianceModel = !vmHardwareCompliances.isEmpty() ?
              vmHardwareCompliances.get(0) : null;
      if (vmHardwareComplianceModel != null) {
         result.vmHardwareComplianceModel = (vmHardwareComplianceModel);
      }

      // Either model may be null here, for example when the baseline is not attached or nothing
      // was returned, and the builder receives it as is.
      result.vmComplianceStatsModel = new VmComplianceStatsModelBuilder()
            .setHardwareComplianceModel(vmHardwareComplianceModel)
            .setToolsComplianceModel(vmToolsComplianceModel).build();

      return result;
   }

   /**
    * Returns one model per compliance entry of the predefined VM Tools baseline on the context.
    * The list is empty when that baseline is not attached or the query yields nothing.
    */
   @Override
   public List<VmToolsComplianceModel> getVmToolsCompliance(String contextObjectUri)
         throws UpdateManagerException {
      List<VmToolsComplianceModel> result = new ArrayList<>();

      ManagedObjectReference contextObject =
            objectReferenceHelper.getReference(contextObjectUri);
      VumService vumService = vumServiceProvider.getService(contextObject);

      BaselineInfo vmToolsBaseline = VmUpgradesUtil.findPredefinedBaseline(
            vumService, VM_TOOLS);
      // Compliance is only queried when the tools baseline is attached to this context object.
      // Otherwise baselinesCompliances stays null and the early return below fires.
      boolean isVmToolsBaselineAttached = VmUpgradesUtil.isBaselineAttached(vumService,
              contextObject, vmToolsBaseline.key);
      ComplianceStatusManager.EntityBaselinesCompliance[] baselinesCompliances = null;
      if(isVmToolsBaselineAttached) {
         baselinesCompliances = getBaselineCompliances(vumService,
                 contextObject, vmToolsBaseline.key);
      }


      // Covers three cases: the baseline is not attached, getBaselineCompliances returned null
      // (including after NoEntities), or the server returned an empty array.
      if(baselinesCompliances == null || baselinesCompliances.length == 0) {
         return result;
      }

      BaselineManager baselineManager = vumService.getBaselineManager();
      BaselineManager.VmToolsStatus[] vmToolsStatuses =
              baselineManager.queryVMToolsStatus(new ManagedObjectReference[] {contextObject});
      // Status entries are paired with compliance entries by array position, and only when both
      // arrays have the same length. With 3 compliance entries and 2 statuses, no model gets a
      // tools status at all.
      boolean checkVmToolsStatus = vmToolsStatuses != null &&
              vmToolsStatuses.length == baselinesCompliances.length;

      for (int i = 0; i < baselinesCompliances.length; i++) {
         VmToolsComplianceModel vmToolsComplianceModel = new VmToolsComplianceModel();
         ComplianceStatusManager.EntityBaselinesCompliance baselinesCompliance =
                 baselinesCompliances[i];

         vmToolsComplianceModel.vmUri = objectReferenceHelper.getUid(
                 baselinesCompliance.entity);
         Calendar lastScanTime = baselinesCompliance.lastScanTime;
         if (lastScanTime != null) {
            vmToolsComplianceModel.lastScanTime = lastScanTime.getTime();
         }

         // Reads each VM's upgrade policy with a separate data service call. A failed read yields
         // false rather than an exception.
         vmToolsComplianceModel.autoUpdateOnReboot =
                 getAutoUpdateOnReboot(baselinesCompliance.entity);

         // A status entry with a null toolsStatus is skipped, so that model's vmToolsStatus keeps
         // its default.
         if(checkVmToolsStatus && vmToolsStatuses[i].toolsStatus != null) {
            vmToolsComplianceModel.vmToolsStatus = VmUpgradesUtil
                    .parseVumVmToolsStatus(vmToolsStatuses[i].toolsStatus);
         }

         vmToolsComplianceModel.isTemplate = getIsTemplate(baselinesCompliance.entity);

         result.add(vmToolsComplianceModel);
      }

      return result;
   }

   /**
    * Mirrors getVmToolsCompliance for the predefined hardware version baseline. It pairs scan
    * results with compliance entries by position in the same way.
    */
   @Override
   public List<VmHardwareComplianceModel> getVmHardwareCompliance(String contextObjectUri)
         throws UpdateManagerException {
      List<VmHardwareComplianceModel> result = new ArrayList<>();

      ManagedObjectReference contextObject =
              objectReferenceHelper.getReference(contextObjectUri);
      VumService vumService = vumServiceProvider.getService(contextObject);

      BaselineInfo vmHardwareBaseline = VmUpgradesUtil.findPredefinedBaseline(
            vumService, VM_HARDWAREVERSION);
      boolean isVmHardwareBaselineAttached =
              VmUpgradesUtil.isBaselineAttached(vumService,
                      contextObject, vmHardwareBaseline.key);
      ComplianceStatusManager.EntityBaselinesCompliance[] baselinesCompliances = null;
      if(isVmHardwareBaselineAttached) {
         baselinesCompliances = getBaselineCompliances(vumService,
                 contextObject, vmHardwareBaseline.key);
      }


      if(baselinesCompliances == null || baselinesCompliances.length == 0) {
         return result;
      }

      BaselineManager baselineManager = vumService.getBaselineManager();
      // The scan result query is scoped to the hardware baseline key, so the versions compare the
      // VM against that baseline.
      BaselineManager.VmHWScanResult[] vmHardwareStatuses =
              baselineManager.queryVMHWScanResult(new ManagedObjectReference[] {contextObject},
                      vmHardwareBaseline.key);
      boolean checkVmHardwareStatus = vmHardwareStatuses != null &&
              vmHardwareStatuses.length == baselinesCompliances.length;

      for (int i = 0; i < baselinesCompliances.length; i++) {
         VmHardwareComplianceModel vmHardwareComplianceModel = new VmHardwareComplianceModel();
         ComplianceStatusManager.EntityBaselinesCompliance baselinesCompliance =
                 baselinesCompliances[i];

         vmHardwareComplianceModel.vmUri = objectReferenceHelper.getUid(
                 baselinesCompliance.entity);
         Calendar lastScanTime = baselinesCompliance.lastScanTime;
         if (lastScanTime != null) {
            vmHardwareComplianceModel.lastScanTime = lastScanTime.getTime();
         }

         // When the lengths differ, vmVersion and hostVersion keep their defaults and the status
         // below is derived from those defaults.
         if(checkVmHardwareStatus) {
            vmHardwareComplianceModel.vmVersion = vmHardwareStatuses[i].vmHWVersion;
            vmHardwareComplianceModel.hostVersion = vmHardwareStatuses[i].baselineHWVersion;
         }

         vmHardwareComplianceModel.isTemplate = getIsTemplate(baselinesCompliance.entity);

         // Must run after both versions are assigned, because the status is computed from them.
         vmHardwareComplianceModel.hardwareStatus =
                 VmUpgradesUtil.getVmHardwareStatus(vmHardwareComplianceModel.vmVersion,
                         vmHardwareComplianceModel.hostVersion);

         result.add(vmHardwareComplianceModel);
      }

      return result;
   }

   /**
    * Applies one auto-update flag to every target VM through a single configureToolsUpgradeOption
    * task.
    */
   @Override
   public OperationResult setAutoUpdateOnReboot(VmToolsAutoUpdateOnRebootSpec spec)
         throws UpdateManagerException {
      OperationResult result = new OperationResult();

      List<String> targets = spec.targetUris;
      // An empty or missing target list is rejected before any service lookup, so vmReferences[0]
      // below always exists.
      if(targets == null || targets.isEmpty()) {
         throw new UpdateManagerInternalException("No targets provided for setAutoUpdateOnReboot");
      }
      ManagedObjectReference[] vmReferences = targets.stream()
              .map(objectReferenceHelper::getReference)
              .toArray(ManagedObjectReference[]::new);

      // The service is chosen from the first target only, so every target is sent to the Update
      // Manager that owns that first VM.
      VumService vumService = vumServiceProvider.getService(vmReferences[0]);
      UpdateManager updateManager = vumService.getUpdateManager();

      // Builds one upgrade option per VM, each carrying the same autoUpdateOnReboot value from the
      // spec.
      EntityToolsUpgradeOption[] upgradeOptions = Arrays.stream(vmReferences)
              .map(reference -> new EntityToolsUpgradeOption(spec.autoUpdateOnReboot, reference))
              .toArray(EntityToolsUpgradeOption[]::new);

      UpdateManager.RemediationSpec remediationSpec =
              new UpdateManager.RemediationSpec();
      remediationSpec.option = new VcIntegrityRemediateOption();
      remediationSpec.option.entityToolsUpgradeOption = upgradeOptions;

      // NoEntities from the server is rewrapped as UpdateManagerException. Other faults declared
      // by configureToolsUpgradeOption propagate unchanged.
      try {
         ManagedObjectReference taskRef = updateManager
                 .configureToolsUpgradeOption(vmReferences, remediationSpec);

         VUMTaskManager taskManager = vumService.getVumTaskManager();
         asyncTaskMonitor.monitorTaskForCompletion(taskRef, taskManager);
      } catch (NoEntities e) {
         throw new UpdateManagerException(
                 "Error occurred while trying to configure tools upgrade options", e);
      }
      // Success is set once the task has been handed to the monitor. The task's own outcome is not
      // read in this method.
      result.setSuccess(true);

      return result;
   }

   /**
    * Builds one statistics row per cluster under a datacenter or folder, with each cluster's VM
    * count and its count of VMs due a hardware upgrade.
    */
   @Override
   public VmHardwareClusterStatisticsViewModel getVmHardwareClustersList(String contextObjectUri)
           throws UpdateManagerException {
      VmHardwareClusterStatisticsViewModel result =
              new VmHardwareClusterStatisticsViewModel();

      result.isVmHardwareSupported =
              isVmHardwareBaselineAttachedToVc(contextObjectUri);
      if(!result.isVmHardwareSupported) {
         return result;
      }

      ManagedObjectReference contextObjectRef = objectReferenceHelper.getReference(
              contextObjectUri);

      // Any other kind of context, such as a cluster or a host, gets a result with only the
      // support flag set, and no scan time or items.
      if (!ObjectReferenceHelper.isDatacenter(contextObjectRef) &&
              !ObjectReferenceHelper.isFolder(contextObjectRef)) {
         return result;
      }

      result.lastScanTime = getLastScanTime(contextObjectRef, VM_HARDWAREVERSION);
      VumService vumService = vumServiceProvider.getService(contextObjectRef);

      PropertyValue[] clusterData;
      try {
         // A datacenter context follows the cluster relation, and a folder context follows
         // allClusters. Both request each cluster's name and its VM list.
         clusterData = QueryUtil.getPropertiesForRelatedObjects(contextObjectRef,
                 ObjectReferenceHelper.isDatacenter(contextObjectRef) ?
                         DC_CLUSTERS : ALL_CLUSTERS,
                 ClusterComputeResource.class.getSimpleName(), new String[] {NAME, VM})
                 .getPropertyValues();
      } catch (Exception e) {
         throw new DataServiceException(e);
      }

      if(clusterData == null) {
         return result;
      }

      Map<ManagedObjectReference, String> clusterNamesMap = new HashMap<>();
      Map<ManagedObjectReference, ManagedObjectReference[]> clusterVmsMap = new HashMap<>();
      ArrayList<ManagedObjectReference> allVms = new ArrayList<>();
      ArrayList<ManagedObjectReference> clusters = new ArrayList<>();

      // The data service returns flat rows of resource, property name and value. A NAME row
      // registers the cluster and fixes its order in the items. A VM row records the cluster's VMs
      // and adds them to the combined list used for the single bulk query.
      for (PropertyValue pv : clusterData) {
         ManagedObjectReference clusterRef = (ManagedObjectReference) pv.resourceObject;
         switch (pv.propertyName) {
            case NAME:
               clusters.add(clusterRef);
               clusterNamesMap.put(clusterRef, (String) pv.value);
               break;
            case VM:
               ManagedObjectReference[] clusterVms = (ManagedObjectReference[]) pv.value;
               Collections.addAll(allVms, clusterVms);
               clusterVmsMap.put(clusterRef, clusterVms);
            default:
               break;
         }
      }

      ManagedObjectReference[] vmRefs = allVms.toArray(new ManagedObjectReference[allVms.size()]);

      BaselineInfo hwBaseline = VmUpgradesUtil.findPredefinedBaseline(
              vumService, VM_HARDWAREVERSION);

      BaselineManager.VmHWScanResult[] vmHWScanResults = null;
      // Skips the server call when no cluster has VMs, leaving vmHWScanResults null and both
      // version maps empty.
      if (vmRefs.length != 0) {
         vmHWScanResults = vumService.getBaselineManager().queryVMHWScanResult(vmRefs,
                 hwBaseline.key);
      }

      Map<Object, Integer> vmVersions = new HashMap<>();
      Map<Object, Integer> hostVersions = new HashMap<>();
      // Indexes VM and baseline hardware versions by VM reference. Items can then look up any VM,
      // whatever its position in the scan result array.
      if(vmHWScanResults != null && vmHWScanResults.length > 0) {
         for (BaselineManager.VmHWScanResult scan : vmHWScanResults) {
            vmVersions.put(scan.vm, scan.vmHWVersion);
            hostVersions.put(scan.vm, scan.baselineHWVersion);
         }
      }

      // Rows follow the order of the NAME rows. A cluster without a VM row gets a VM count of 0
      // through the zero-length default.
      result.items = Arrays.stream(clusters.toArray(
              new ManagedObjectReference[clusters.size()])).map(clusterRef ->
         new VmHardwareClusterListItemModelBuilder()
                 .setClusterUri(objectReferenceHelper.getUid(clusterRef))
                 .setClusterName(clusterNamesMap.get(clusterRef))
                 .setVmsCount(clusterVmsMap.getOrDefault(clusterRef,
                         new ManagedObjectReference[0]).length)
                 .vmsForUpgradeCount(VmUpgradesUtil.getVmsForUpgradeCount(
                         clusterVmsMap.get(clusterRef), vmVersions, hostVersions))
                 .build())
              .collect(Collectors.toList());

      return result;
   }

   /**
    * Lists every VM that is a direct value of the context's vm property, with its hardware
    * versions and template flag. It also counts the VMs whose status is up to date.
    */
   @Override
   public VmHardwareViewModel getVmHardwareList(String contextObjectUri)
           throws UpdateManagerException {
      VmHardwareViewModel result = new VmHardwareViewModel();

      result.isVmHardwareSupported = isVmHardwareBaselineAttachedToVc(contextObjectUri);
      if(!result.isVmHardwareSupported) {
         return result;
      }

      List<VmHardwareListItemModel> items = new ArrayList<>();

      ManagedObjectReference contextObjectRef = objectReferenceHelper.getReference(contextObjectUri);
      VumService vumService = vumServiceProvider.getService(contextObjectRef);

      BaselineInfo hwBaseline = VmUpgradesUtil.findPredefinedBaseline(vumService, VM_HARDWAREVERSION);

      Map<Object, Map<String, Object>> vmData = getVmsWithProps(contextObjectRef,
              new String[]{NAME, "isNormalVM"});
      // With no VMs the method returns before the last scan time is read, so lastScanTime stays
      // unset.
      if (vmData.isEmpty()) {
         return result;
      }
      result.lastScanTime = getLastScanTime(contextObjectRef, VM_HARDWAREVERSION);
      ManagedObjectReference[] vmRefs = vmData.keySet().toArray(new ManagedObjectReference[0]);
      BaselineManager.VmHWScanResult[] vmHWScanResults = vumService.getBaselineManager()
              .queryVMHWScanResult(vmRefs, hwBaseline.key);
      Map<Object, Integer> vmVersions = new HashMap<>();
      Map<Object, Integer> hostVersions = new HashMap<>();

      if(vmHWScanResults != null && vmHWScanResults.length > 0) {
         for (BaselineManager.VmHWScanResult scan : vmHWScanResults) {
            vmVersions.put(scan.vm, scan.vmHWVersion);
            hostVersions.put(scan.vm, scan.baselineHWVersion);
         }
      }

      // Items follow the iteration order of the data service map, not the scan result order.
      for (Map.Entry<Object, Map<String, Object>> vmEntry : vmData.entrySet()) {

         ManagedObjectReference vmRef = (ManagedObjectReference) vmEntry.getKey();
         Map<String, Object> vmProps = vmEntry.getValue();
         // A VM missing from the scan results gets UNKNOWN_VERSION for both versions. A missing
         // isNormalVM value counts as a normal VM, so the VM is not marked as a template.
         VmHardwareListItemModel model = new VmHardwareListItemModelBuilder()
            .setVmUri(objectReferenceHelper.getUid(vmRef))
            .setVmName((String) vmProps.get(NAME))
            .setVmVersion(vmVersions.getOrDefault(vmRef, VmUpgradesUtil.UNKNOWN_VERSION))
            .setHostVersion(hostVersions.getOrDefault(vmRef, VmUpgradesUtil.UNKNOWN_VERSION))
            .setIsTemplate(!(Boolean) vmProps.getOrDefault("isNormalVM", true))
                 .build();
         items.add(model);

         // Relies on the builder having derived the status from the two versions, since the
         // up-to-date count reads model.status.
         if (VmHardwareStatus.UP_TO_DATE.equals(model.status)) {
            result.upToDateVmsCount++;
         }
      }

      result.items = items;

      return result;
   }

   /**
    * Same as getVmHardwareList, but also sets each VM's host name, for views where VMs sit on
    * different hosts of a cluster.
    */
   @Override
   public VmHardwareViewModel getVmHardwareListForCluster(String contextObjectUri)
           throws UpdateManagerException {
      VmHardwareViewModel result = new VmHardwareViewModel();

      result.isVmHardwareSupported = isVmHardwareBaselineAttachedToVc(contextObjectUri);
      if(!result.isVmHardwareSupported) {
         return result;
      }

      ManagedObjectReference contextObjectRef = objectReferenceHelper.getReference(contextObjectUri);
      VumService vumService = vumServiceProvider.getService(contextObjectRef);

      BaselineInfo hwBaseline = VmUpgradesUtil.findPredefinedBaseline(
              vumService, VM_HARDWAREVERSION);

      Map<Object, Map<String, Object>> vmData = getVmsWithProps(contextObjectRef,
              new String[]{NAME, "isNormalVM"});
      if (vmData.isEmpty()) {
         return result;
      }

      ManagedObjectReference[] vmRefs = vmData.keySet().toArray(new ManagedObjectReference[0]);
      // Runs after the empty check, so an empty VM set also leaves lastScanTime unset here.
      result.lastScanTime = getLastScanTime(contextObjectRef, VM_HARDWAREVERSION);

      BaselineManager.VmHWScanResult[] vmHWScanResults = vumService.getBaselineManager()
              .queryVMHWScanResult(vmRefs, hwBaseline.key);

      Map<Object, Integer> vmVersions = new HashMap<>();
      Map<Object, Integer> hostVersions = new HashMap<>();

      if(vmHWScanResults != null && vmHWScanResults.length > 0) {
         for (BaselineManager.VmHWScanResult scan : vmHWScanResults) {
            vmVersions.put(scan.vm, scan.vmHWVersion);
            hostVersions.put(scan.vm, scan.baselineHWVersion);
         }
      }

      // Fetches host names for all VMs in one query. A VM absent from the returned map gets a null
      // host name.
      Map<ManagedObjectReference, String> hostData = getVmHosts(vmRefs);

      for (Map.Entry<Object, Map<String, Object>> vmEntry : vmData.entrySet()) {

         ManagedObjectReference vmRef = (ManagedObjectReference) vmEntry.getKey();
         Map<String, Object> vmProps = vmEntry.getValue();
         VmHardwareListItemModel model = new VmHardwareListItemModelBuilder()
                 .setVmUri(objectReferenceHelper.getUid(vmRef))
                 .setVmName((String) vmProps.get(NAME))
                 .setVmVersion(vmVersions.getOrDefault(vmRef, VmUpgradesUtil.UNKNOWN_VERSION))
                 .setHostVersion(hostVersions.getOrDefault(vmRef, VmUpgradesUtil.UNKNOWN_VERSION))
                 .setHostName(hostData.get(vmRef))
                 .setIsTemplate(!(Boolean) vmProps.getOrDefault("isNormalVM", true))
                 .build();
         result.items.add(model);

         if (VmHardwareStatus.UP_TO_DATE.equals(model.status)) {
            result.upToDateVmsCount++;
         }
      }

      return result;
   }

   /**
    * Delegates with host names disabled.
    */
   @Override
   public VmToolsViewModel getVmToolsList(String contextObjectUri)
         throws UpdateManagerException {
      return getVmToolsListData(contextObjectUri, false);
   }

   /**
    * Delegates with host names enabled.
    */
   @Override
   public VmToolsViewModel getVmToolsListForCluster(String contextObjectUri)
           throws UpdateManagerException {
      return getVmToolsListData(contextObjectUri, true);
   }

   /**
    * Scans the VMs of the context object rather than the context itself. The outcome is reported
    * in the result instead of being thrown.
    */
   @Override
   public OperationResult scan(String contextObjectUri, ScanModel scanModel) {
      OperationResult result = new OperationResult();

      // Starts as success and is cleared only in the second catch, so NoEntities still reports
      // success after its warning is logged.
      result.setSuccess(true);

      try {
         ManagedObjectReference contextObjectRef =
                 objectReferenceHelper.getReference(contextObjectUri);
         VumService vumService = vumServiceProvider.getService(contextObjectRef);
         UpdateManager updateManager = vumService.getUpdateManager();

         UpdateManager.ScanSpec spec = ScanSpecFactory.createScanSpec(
                 scanModel);
         // getContainerVms reads the container's vm property. Any data service failure there
         // surfaces as DataServiceException and is caught below.
         ManagedObjectReference taskRef = updateManager
                 .scan(getContainerVms(contextObjectRef), spec);

         VUMTaskManager vumTaskManager = vumService.getVumTaskManager();
         asyncTaskMonitor.monitorTaskForCompletion(taskRef, vumTaskManager);
      } catch (NoEntities e) {
         logWarning(e, contextObjectUri, "scan");
      } catch (InvalidArgument
              | ScanFailure
              | UpdateManagerException
              | EnterMaintenanceModeFailure
              | DataServiceException e) {
         // Only the listed checked exceptions turn into a failed result with the exception
         // message. Unchecked exceptions propagate to the caller.
         logWarning(e, contextObjectUri, "scan");

         result.setSuccess(false);
         result.setErrorMessage(e.getMessage());
      }

      return result;
   }

   private static ManagedObjectReference[] getContainerVms(
         ManagedObjectReference containerRef)
            throws DataServiceException {
      try {
         // Wraps any failure of the property read, checked or unchecked, in DataServiceException.
         return (ManagedObjectReference[]) QueryUtil.getProperty(containerRef,
               VM);
      } catch (Exception e) {
         throw new DataServiceException(e);
      }
   }

   /**
    * Facade method for providing a list with VM Tools status.
    *
    * @param contextObjectUri    Context object unique id
    * @param isCluster           Set to also provide the host name of each VM.
    * @return                    VmToolsViewModel
    * @throws UpdateManagerException If the Update Manager queries fail
    */
   private VmToolsViewModel getVmToolsListData(String contextObjectUri, boolean isCluster)
           throws UpdateManagerException {
      // The service is resolved from the context itself, while the support check below resolves
      // the server's root folder from the same uid.
      ManagedObjectReference contextObject = objectReferenceHelper.getReference(contextObjectUri);
      VumService vumService = vumServiceProvider.getService(contextObject);
      VmToolsViewModel result = new VmToolsViewModel();
      result.isVmToolsSupported = isVmToolsBaselineAttachedToVc(contextObjectUri);
      if (!result.isVmToolsSupported) {
         return result;
      }

      // Reads name, tools upgrade policy and isNormalVM for every VM in one data service call. Its
      // keys become the VM list below.
      Map<Object, Map<String, Object>> vmProps = getVmsWithProps(contextObject,
              new String[]{NAME, "config.tools.toolsUpgradePolicy", "isNormalVM"});
      ManagedObjectReference[] vmRefs = vmProps.keySet().toArray(new ManagedObjectReference[0]);

      if (vmRefs.length == 0) {
         return result;
      }

      result.lastScanTime = getLastScanTime(contextObject, VM_TOOLS);

      BaselineManager.VmToolsStatus[] vmToolsStatuses =
              vumService.getBaselineManager().queryVMToolsStatus(vmRefs);
      // Keys the raw server statuses by VM. A null status array gives an empty map, and
      // Collectors.toMap throws IllegalStateException if the same VM appears twice.
      Map<ManagedObjectReference, BaselineManager.VmToolsStatus> vmToolsStatusMap =
              vmToolsStatuses == null ? new HashMap<>() : Arrays.stream(vmToolsStatuses)
              .collect(Collectors.toMap(BaselineManager.VmToolsStatus::getVm, Function.identity()));

      // Host names are queried only for the cluster variant. Otherwise every item receives a null
      // host name.
      Map<ManagedObjectReference, String> hostNamesMap = isCluster ? getVmHosts(vmRefs) : new HashMap<>();

      // The builder receives the raw server status object, or null when the server returned
      // nothing for that VM. It turns that into the item's vmToolsStatus used by the count below.
      result.items = Arrays.stream(vmRefs).map(vmRef ->
         new VmToolsListItemModelBuilder()
            .setVmUri(objectReferenceHelper.getUid(vmRef))
            .setVmName((String) vmProps.get(vmRef).get(NAME))
            .setVmToolsStatus(vmToolsStatusMap.getOrDefault(vmRef, null))
            .setAutoUpdateOnReboot(UPGRADE_AT_POWER_CYCLE.equals(
                    vmProps.get(vmRef).get("config.tools.toolsUpgradePolicy")))
            .setIsTemplate(!(Boolean) vmProps.get(vmRef).getOrDefault("isNormalVM", true))
            .setHostName(hostNamesMap.getOrDefault(vmRef, null))
                 .build())
              .collect(Collectors.toList());

      // Counts items whose built status equals UP_TO_DATE. Math.toIntExact throws
      // ArithmeticException if the count exceeds the int range.
      result.upToDateVmsCount = Math.toIntExact(result.items.stream()
              .filter(item -> VmToolsStatus.UP_TO_DATE.equals(item.vmToolsStatus))
              .count());

      return result;
   }

   /**
    * Builds one row per cluster with its VM count, VMs needing a tools upgrade and VMs on an
    * unsupported tools version. Unlike the hardware variant, any context kind is accepted and
    * non-datacenters follow the allClusters relation.
    */
   @Override
   public VmToolsClusterStatisticsViewModel getVmToolsStatisticsList(String contextObjectUri)
           throws UpdateManagerException {

      ManagedObjectReference contextObjectRef = objectReferenceHelper.getReference(contextObjectUri);
      VumService vumService = vumServiceProvider.getService(contextObjectRef);
      VmToolsClusterStatisticsViewModel result = new VmToolsClusterStatisticsViewModel();

      result.isVmToolsSupported = isVmToolsBaselineAttachedToVc(contextObjectUri);
      if (!result.isVmToolsSupported) {
        return result;
      }

      result.lastScanTime = getLastScanTime(contextObjectRef, VM_TOOLS);
      PropertyValue[] clusterData;
      try {
         clusterData = QueryUtil.getPropertiesForRelatedObjects(contextObjectRef,
                 ObjectReferenceHelper.isDatacenter(contextObjectRef) ?
                         DC_CLUSTERS : ALL_CLUSTERS,
                 ClusterComputeResource.class.getSimpleName(), new String[] {NAME, VM})
                 .getPropertyValues();
      } catch (Exception e) {
         throw new DataServiceException(e);
      }

      if (clusterData == null) {
         return result;
      }

      Map<ManagedObjectReference, String> clusterNamesMap = new HashMap<>();
      Map<ManagedObjectReference, ManagedObjectReference[]> vmsMap = new HashMap<>();
      List<ManagedObjectReference> allVms = new ArrayList<>();
      // Unlike the hardware cluster list, cluster order is not recorded. The rows follow the
      // HashMap's iteration order of clusterNamesMap.
      for (PropertyValue pv : clusterData) {
         ManagedObjectReference cluster = (ManagedObjectReference) pv.resourceObject;
         switch (pv.propertyName) {
            case NAME:
               clusterNamesMap.put(cluster, (String) pv.value);
               break;
            case VM:
               ManagedObjectReference[] vms = (ManagedObjectReference[]) pv.value;
               vmsMap.put(cluster, vms);
               Collections.addAll(allVms, vms);
               break;
            default:
               break;
         }
      }

      ManagedObjectReference[] vmRefs = allVms.toArray(new ManagedObjectReference[0]);

      // An empty VM list skips the server call and yields an empty status array, so every map
      // lookup falls back to UNKNOWN.
      BaselineManager.VmToolsStatus[] vmToolsStatuses = vmRefs.length == 0 ? new BaselineManager.VmToolsStatus[0] :
              vumService.getBaselineManager().queryVMToolsStatus(vmRefs);
      // Converts each server status into the client enum while keying by VM, so the per-cluster
      // counts can compare enum values directly.
      Map<ManagedObjectReference, VmToolsStatus> vmToolsStatusMap = vmToolsStatuses == null ? new HashMap<>() :
              Arrays.stream(vmToolsStatuses).collect(Collectors.toMap(BaselineManager.VmToolsStatus::getVm,
                      status -> VmUpgradesUtil.parseVumVmToolsStatus(status.toolsStatus)));

      // One row per cluster that had a NAME row. A cluster without a VM row reports 0 VMs and zero
      // counts.
      result.items = clusterNamesMap.entrySet().stream().map(entry -> {
         ManagedObjectReference[] clusterVms = vmsMap.getOrDefault(entry.getKey(), new ManagedObjectReference[0]);
         // A Supplier is used because a Java stream can be consumed only once and two counts are
         // taken. For VMs with statuses UPGRADE_AVAILABLE, VERSION_UNSUPPORTED, UP_TO_DATE and one
         // missing, vmsCount is 4, vmsForUpgradeCount is 2 and vmsUnsupportedCount is 1, while the
         // missing VM is counted as UNKNOWN.
         Supplier<Stream<VmToolsStatus>> supplier = () -> Arrays.stream(clusterVms)
                 .map(nonTemplateClusterVm ->
                         vmToolsStatusMap.getOrDefault(nonTemplateClusterVm, VmToolsStatus.UNKNOWN));

         // VERSION_UNSUPPORTED VMs count both as needing an upgrade and as unsupported.
         long vmsForUpgradeCount = supplier.get().filter(status -> status == VmToolsStatus.UPGRADE_AVAILABLE
                 || status == VmToolsStatus.VERSION_UNSUPPORTED).count();

         long vmsUnsupportedCount = supplier.get()
                 .filter(status -> status == VmToolsStatus.VERSION_UNSUPPORTED).count();

         return new VmToolsClusterStatisticsListItemModelBuilder()
            .setClusterUri(objectReferenceHelper.getUid(entry.getKey()))
            .setClusterName(entry.getValue())
            .setVmsCount(clusterVms.length)
            .setVmsForUpgradeCount((int) vmsForUpgradeCount)
            .setVmsUnsupportedCount((int) vmsUnsupportedCount)
                 .build();
      }).collect(Collectors.toList());

      return result;
   }

   /**
    * Returns the oldest scan time among the entities under the container for the given predefined
    * baseline. This makes the shown time cover every scanned VM.
    */
   private Date getLastScanTime(ManagedObjectReference container,
                                SoftwareUpdateInfo.TargetComponent targetType)
           throws UpdateManagerException {
      VumService vumService = vumServiceProvider.getService(container);
      BaselineInfo predefinedBaseline = VmUpgradesUtil.findPredefinedBaseline(
              vumService, targetType);
      ComplianceStatusManager csm = vumService.getComplianceManager();

      Calendar oldestScanDate = null;

      try {
         ComplianceStatusManager.EntityBaselinesComplianceSummary ebcs =
                 csm.queryEntityComplianceStatus(container, new int[] {predefinedBaseline.key});

         // Unscanned entries are skipped. For entries scanned at times T1 and an earlier T2 plus
         // one never scanned, the loop keeps T2.
         for (ComplianceStatusManager.EntityBaselinesCompliance ebc : ebcs.baselinesComplianceStatus) {
            if (ebc.lastScanTime == null) {
               continue;
            } else if (oldestScanDate == null
                    || oldestScanDate.compareTo(ebc.lastScanTime) > 0) {
               oldestScanDate = ebc.lastScanTime;
            }
         }
      } catch (NoEntities noEntities) {
         // A container without entities is logged and treated as never scanned.
         LOG.warn(noEntities);
      }

      // Returns null when nothing was scanned or NoEntities was raised.
      return oldestScanDate != null ? oldestScanDate.getTime() : null;
   }

   /**
    * Checks direct attachment of the predefined hardware baseline to the root folder of the server
    * that holds the uid. Attachment to the context object itself is not what is tested.
    */
   private boolean isVmHardwareBaselineAttachedToVc(String contextObjectUri)
           throws UpdateManagerException {
      ManagedObjectReference rootFolder = objectReferenceHelper.
              getVcRootFolderReferenceByUid(contextObjectUri);
      VumService vumService = vumServiceProvider.getService(rootFolder);
      BaselineInfo vmBaseline = VmUpgradesUtil.findPredefinedBaseline(
              vumService, VM_HARDWAREVERSION);
      return VmUpgradesUtil.isBaselineAttachedDirectly(vumService, rootFolder, vmBaseline.key);
   }

   /**
    * Same root folder check as the hardware variant, for the predefined VM Tools baseline.
    */
   private boolean isVmToolsBaselineAttachedToVc(String contextObjectUri)
           throws UpdateManagerException {
      ManagedObjectReference rootFolder = objectReferenceHelper.
              getVcRootFolderReferenceByUid(contextObjectUri);
      VumService vumService = vumServiceProvider.getService(rootFolder);
      BaselineInfo vmBaseline = VmUpgradesUtil.findPredefinedBaseline(
              vumService, VM_TOOLS);
      return VmUpgradesUtil.isBaselineAttachedDirectly(vumService, rootFolder, vmBaseline.key);
   }

   /**
    * Returns a map from VM reference to its requested properties. The map is empty when the
    * context has no VMs or when reading its vm property raises IllegalStateException.
    */
   private Map<Object, Map<String, Object>> getVmsWithProps(ManagedObjectReference contextObjectRef,
                                                            String[] props) {
      try {
         Map<Object, Map<String, Object>> result = new HashMap<>();
         ManagedObjectReference[] vms;

         // The inner catch takes IllegalStateException before the outer handler, so that case
         // returns an empty map instead of an error.
         try {
            vms = (ManagedObjectReference[]) QueryUtil.getProperty(contextObjectRef, VM);

            if (vms.length == 0) {
               return result;
            }
         } catch (IllegalStateException ex) {
            return result;
         }

         // Any failure of the bulk property read, or other failure of the vm property read, is
         // logged and rethrown as DataServiceException.
         return QueryUtil.getProperties(vms, props).getMap();
      } catch (Exception e) {
         LOG.error(e);
         throw new DataServiceException(e);
      }
   }

   private Map<ManagedObjectReference, String> getVmHosts(ManagedObjectReference[] vmRefs) {
      try {
         // Reads hostName for all given VMs in one call and casts keys to references and values to
         // strings. Any failure, including a cast, becomes DataServiceException.
         Map<Object, Map<String, Object>> result = QueryUtil.getProperties(vmRefs,
                 new String[] {HOST_NAME}).getMap();
         return result.entrySet().stream().collect(Collectors.toMap(
                 entry -> (ManagedObjectReference)entry.getKey(),
                 entry -> (String)entry.getValue().get(HOST_NAME)));
      } catch (Exception e) {
         throw new DataServiceException(e);
      }
   }

   /**
    * Returns the per-entity compliance entries for the given baseline keys. It returns null, never
    * an empty array, when the summary or its status array is missing, or when NoEntities is
    * logged.
    */
   private ComplianceStatusManager.EntityBaselinesCompliance[] getBaselineCompliances(
           VumService vumService, ManagedObjectReference contextObject, int[] baselineKeys) {
      ComplianceStatusManager complianceManager = vumService.getComplianceManager();
      try {
         ComplianceStatusManager.EntityBaselinesComplianceSummary
                 baselinesComplianceSummary =
                 complianceManager.queryEntityComplianceStatus(contextObject, baselineKeys);
         if(baselinesComplianceSummary == null ||
                 baselinesComplianceSummary.baselinesComplianceStatus == null) {
            return null;
         }
         return baselinesComplianceSummary.baselinesComplianceStatus;

      } catch (NoEntities e) {
         logWarning(e, contextObject.toString(), "queryEntityComplianceStatus");
         return null;
      }
   }

   private ComplianceStatusManager.EntityBaselinesCompliance[] getBaselineCompliances(
           VumService vumService, ManagedObjectReference contextObject, int baselineKey) {
      // Single-key convenience used by both compliance queries, wrapping the key in a one-element
      // array.
      return getBaselineCompliances(vumService, contextObject, new int[]{baselineKey});
   }

   /**
    * Maps the VM's tools upgrade policy to an auto-update flag through VmUpgradesUtil. Any read or
    * parse failure is logged and reported as false.
    */
   private boolean getAutoUpdateOnReboot(ManagedObjectReference objectRef) {
      try {
         String upgradePolicy = (String) QueryUtil.getProperty(objectRef,
                 "config.tools.toolsUpgradePolicy");
         return VmUpgradesUtil.parseAutoUpdateOnRebootStatus(upgradePolicy);
      }catch (Exception e) {
         logWarning(e, objectRef.toString(), "getAutoUpdateOnReboot");
         return false;
      }
   }

   /**
    * A VM is a template when isNormalVM is false. Any failure, including a missing value, is
    * logged and the VM is treated as not a template.
    */
   private boolean getIsTemplate(ManagedObjectReference vmRef) {
      try {
         return !(Boolean) QueryUtil.getProperty(vmRef, "isNormalVM");
      } catch (Exception e) {
         logWarning(e, vmRef.toString(), "getIsTemplate");
         return false;
      }
   }
}
