/*
 * Lists the virtual machines under a context object that still need a VM Tools or VM hardware
 * upgrade, and starts remediation tasks for those upgrades. Listing turns the context URI into a
 * reference, picks the service for it, and finds the predefined baseline for the component. It
 * then gathers candidate VMs whose compliance is not compliant, unknown or incompatible, drops
 * those that are not connected, and joins each VM's properties with the service's status or scan
 * results into list rows. Remediation builds a native spec from the caller's schedule and rollback
 * specs, submits it, and hands the returned task to the async monitor. The three collaborators are
 * fixed at construction and shared by every call.
 */
package com.vmware.vum.client.api;

import com.vmware.vim.binding.integrity.BaselineComplianceStatus;
import com.vmware.vim.binding.integrity.BaselineInfo;
import com.vmware.vim.binding.integrity.BaselineManager;
import com.vmware.vim.binding.integrity.ComplianceStatusManager;
import com.vmware.vim.binding.integrity.GuestRemediationRollbackOption;
import com.vmware.vim.binding.integrity.GuestRemediationScheduleOption;
import com.vmware.vim.binding.integrity.SoftwareUpdateInfo;
import com.vmware.vim.binding.integrity.UpdateManager;
import com.vmware.vim.binding.integrity.VUMTaskManager;
import com.vmware.vim.binding.integrity.VcIntegrityRemediateOption;
import com.vmware.vim.binding.integrity.fault.NoEntities;
import com.vmware.vim.binding.integrity.fault.RemediateFailure;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vim.fault.NotFound;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fault.InvalidArgument;
import com.vmware.vise.data.query.ObjectReferenceService;
import com.vmware.vum.client.OperationResult;
import com.vmware.vum.client.compliance.dto.VmHardwareListItemModel;
import com.vmware.vum.client.compliance.dto.VmToolsListItemModel;
import com.vmware.vum.client.dataservice.QueryUtil;
import com.vmware.vum.client.exceptions.UpdateManagerException;
import com.vmware.vum.client.remediate.VmRemediaitonService;
import com.vmware.vum.client.remediate.dto.VmHardwareUpgradeSpec;
import com.vmware.vum.client.remediate.dto.VmToolsUpgradeSpec;
import com.vmware.vum.client.remediate.dto.VmUpgradeRollbackSpec;
import com.vmware.vum.client.remediate.dto.VmUpgradeScheduleSpec;
import com.vmware.vum.client.remoting.VumService;
import com.vmware.vum.client.remoting.VumServiceProvider;
import com.vmware.vum.client.util.ObjectReferenceHelper;
import com.vmware.vum.client.util.VmHardwareListItemModelBuilder;
import com.vmware.vum.client.util.VmToolsListItemModelBuilder;
import com.vmware.vum.client.util.VmUpgradesUtil;
import com.vmware.vum.client.util.VumApiUtil;
import com.vmware.vum.client.websocket.AsyncTaskMonitor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class VmRemediationServiceImpl implements VmRemediaitonService {
   private static final Log LOG = LogFactory
            .getLog(VmRemediationServiceImpl.class);
   /**
    * Compliance statuses that make a VM a candidate. They are used both as the query filter for
    * folders and vApps and as the membership test for single VMs, so editing this list changes
    * both paths together.
    */
   private static final String[] BASELINE_COMPLIANCE_STATUSES = { BaselineComplianceStatus.Status.NotCompliant.toString(),
                                                                  BaselineComplianceStatus.Status.Unknown.toString(),
                                                                  BaselineComplianceStatus.Status.Incompatible.toString() };
   /**
    * Property paths fetched per VM for the tools list. "runtime.connectionState" must stay here
    * because removeDisconnectedVms reads it; the row builder reads the other four.
    */
   private static final String[] VM_PROPS_FOR_VMTOOLS_UPGRADE = { "name", "runtime.connectionState",
                                                                  "config.tools.toolsUpgradePolicy", "hostName",
                                                                  "isNormalVM" };
   /**
    * The same set as the tools list minus the upgrade policy, which hardware rows do not show.
    */
   private static final String[] VM_PROPS_FOR_VM_HW_UPGRADE = { "name", "runtime.connectionState", "hostName",
                                                                "isNormalVM" };
   /**
    * Property of host-type containers that holds their VM references, read by getHostContainerVms.
    */
   private static final String VM = "vm";
   private final ObjectReferenceHelper objectReferenceHelper;
   private final VumServiceProvider vumServiceProvider;
   private final AsyncTaskMonitor asyncTaskMonitor;

   public VmRemediationServiceImpl(ObjectReferenceService objectReferenceService,
                                   VumServiceProvider vumServiceProvider,
                                   AsyncTaskMonitor asyncTaskMonitor) {
      // The helper wraps the reference service and converts between URIs and managed object
      // references in both directions.
      this.objectReferenceHelper = new ObjectReferenceHelper(objectReferenceService);
      this.vumServiceProvider = vumServiceProvider;
      this.asyncTaskMonitor = asyncTaskMonitor;
   }

   /**
    * Returns an empty list rather than null when the baseline is not attached, no VM is a
    * candidate, or every candidate is disconnected. The tools status query runs once for all
    * remaining VMs, and each row then looks up its own entry.
    */
   @Override
   public List<VmToolsListItemModel> getVmsForVmToolsUpgrade(String contextObjectUri) throws UpdateManagerException {
      List<VmToolsListItemModel> result = new ArrayList<VmToolsListItemModel>();

      ManagedObjectReference contextObject = objectReferenceHelper.getReference(contextObjectUri);
      VumService vumService = vumServiceProvider.getService(contextObject);
      BaselineInfo vmToolsBaseline = VmUpgradesUtil.findPredefinedBaseline(vumService,
                                                                           SoftwareUpdateInfo.TargetComponent.VM_TOOLS);

      Set<ManagedObjectReference> applicableVms = getVmsForRemediation(contextObject, vumService, vmToolsBaseline.key);

      if (applicableVms.isEmpty()) {
         return result;
      }

      Map<Object, Map<String, Object>> vmPropsMap = getVmProperties(applicableVms, VM_PROPS_FOR_VMTOOLS_UPGRADE);
      // Disconnected VMs can only be removed after the properties are fetched, because their
      // connection state is one of those properties. The second empty check then avoids calling
      // queryVMToolsStatus with an empty array.
      removeDisconnectedVms(applicableVms, vmPropsMap);

      if (applicableVms.size() == 0) {
         return result;
      }

      BaselineManager.VmToolsStatus[] vmToolsStatuses = vumService.getBaselineManager()
         .queryVMToolsStatus(applicableVms.toArray(new ManagedObjectReference[applicableVms.size()]));

      for (ManagedObjectReference vmRef : applicableVms) {
         // Populating information for each VM.
         String vmName = (String) vmPropsMap.get(vmRef).get("name");
         // The raw policy string is turned into the row's auto-update flag by VmUpgradesUtil.
         String autoUpdateOnReboot = (String) vmPropsMap.get(vmRef).get("config.tools.toolsUpgradePolicy");
         // isNormalVM defaults to true when absent, so a VM without that property is shown as not
         // a template. The tools status is null when the service reported none for this VM.
         VmToolsListItemModel vmModel = new VmToolsListItemModelBuilder()
            .setVmUri(objectReferenceHelper.getUid(vmRef))
            .setVmName(vmName)
            .setHostName((String) vmPropsMap.get(vmRef).get("hostName"))
            .setVmToolsStatus(findVmToolsStatus(vmToolsStatuses, vmRef))
            .setAutoUpdateOnReboot(VmUpgradesUtil.parseAutoUpdateOnRebootStatus(autoUpdateOnReboot))
            .setIsTemplate(!(Boolean) vmPropsMap.get(vmRef).getOrDefault("isNormalVM", true))
            .build();

         result.add(vmModel);
      }
      return result;
   }

   @Override
   public OperationResult upgradeVmTools(VmToolsUpgradeSpec spec) throws UpdateManagerException {
      // Tools upgrades reuse the shared remediation path; only the target component differs.
      return remediateVms(spec, SoftwareUpdateInfo.TargetComponent.VM_TOOLS);
   }

   @Override
   public OperationResult upgradeVmHardware(VmHardwareUpgradeSpec spec) throws UpdateManagerException {
      // The hardware spec is passed where remediateVms takes a VmToolsUpgradeSpec, so both
      // upgrades carry the same entity, leaf VM, schedule and rollback fields.
      return remediateVms(spec, SoftwareUpdateInfo.TargetComponent.VM_HARDWAREVERSION);
   }

   /**
    * Mirrors the tools listing, except that the scan query also takes the baseline key, and each
    * row carries the VM's hardware version and the baseline's version.
    */
   @Override
   public List<VmHardwareListItemModel> getVmsForVmHardwareUpgrade(String contextObjectUri) throws UpdateManagerException {
      List<VmHardwareListItemModel> result = new ArrayList<VmHardwareListItemModel>();

      ManagedObjectReference contextObject = objectReferenceHelper.getReference(contextObjectUri);
      VumService vumService = vumServiceProvider.getService(contextObject);
      BaselineInfo vmHardwareBaseline = VmUpgradesUtil.findPredefinedBaseline(vumService,
                                                                              SoftwareUpdateInfo.TargetComponent.VM_HARDWAREVERSION);

      Set<ManagedObjectReference> applicableVms = getVmsForRemediation(contextObject, vumService,
                                                                       vmHardwareBaseline.key);
      if (applicableVms.isEmpty()) {
         return result;
      }

      Map<Object, Map<String, Object>> vmPropsMap = getVmProperties(applicableVms, VM_PROPS_FOR_VM_HW_UPGRADE);
      removeDisconnectedVms(applicableVms, vmPropsMap);

      if (applicableVms.size() == 0) {
         return result;
      }

      BaselineManager.VmHWScanResult[] vmHWScanResults = vumService.getBaselineManager()
         .queryVMHWScanResult(applicableVms.toArray(new ManagedObjectReference[applicableVms.size()]),
                              vmHardwareBaseline.key);

      // Scan results are indexed by VM so rows can be filled in set order. A VM missing from the
      // results gets -1 for both versions: three candidates with two scan entries yield one row
      // showing -1 and -1.
      final Map<Object, Integer> vmVersions = new HashMap<Object, Integer>();
      final Map<Object, Integer> hostVersions = new HashMap<Object, Integer>();
      // A null or empty scan array leaves both maps empty, so every row shows -1.
      if (vmHWScanResults != null && vmHWScanResults.length > 0) {
         for (BaselineManager.VmHWScanResult scan : vmHWScanResults) {
            vmVersions.put(scan.vm, scan.vmHWVersion);
            hostVersions.put(scan.vm, scan.baselineHWVersion);
         }
      }

      for (ManagedObjectReference vmRef : applicableVms) {
         // Populating information for each VM; -1 marks a missing scan result.
         String vmName = (String) vmPropsMap.get(vmRef).get("name");
         VmHardwareListItemModel vmModel = new VmHardwareListItemModelBuilder()
            .setVmUri(objectReferenceHelper.getUid(vmRef))
            .setVmName(vmName)
            .setHostName((String) vmPropsMap.get(vmRef).get("hostName"))
            .setVmVersion(vmVersions.getOrDefault(vmRef, VmUpgradesUtil.UNKNOWN_VERSION).intValue())
            .setHostVersion(hostVersions.getOrDefault(vmRef, VmUpgradesUtil.UNKNOWN_VERSION).intValue())
            .setIsTemplate(!(Boolean) vmPropsMap.get(vmRef).getOrDefault("isNormalVM", true))
            .build();

         result.add(vmModel);
      }
      return result;
   }

   /**
    * Returns nothing when the baseline is not attached to the context. A single VM is checked
    * directly, and folders and vApps use one compliance query over the container. Any other
    * context type is treated as a host-type container whose "vm" property lists VMs that are
    * checked one by one.
    */
   private Set<ManagedObjectReference> getVmsForRemediation(ManagedObjectReference contextObject,
                                                            VumService vumService,
                                                            int baselineKey) throws UpdateManagerException {
      Set<ManagedObjectReference> result = new HashSet<ManagedObjectReference>();

      // The attachment check is made against the context object itself, before any compliance
      // query, for tools and hardware baselines alike.
      boolean isBaselineAttached = VmUpgradesUtil.isBaselineAttached(vumService, contextObject, baselineKey);

      if (!isBaselineAttached) {
         return result;
      }

      if (ObjectReferenceHelper.isVm(contextObject)) {
         if (isVmApplicableForRemediation(contextObject, vumService, baselineKey)) {
            result.add(contextObject);
         }
      } else if (ObjectReferenceHelper.isFolder(contextObject) || ObjectReferenceHelper.isVApp(contextObject)) {
         result = getVmFolderVms(contextObject, vumService, baselineKey);
      } else {
         result = getHostContainerVms(contextObject, vumService, baselineKey);
      }

      return result;
   }

   /**
    * A failed lookup is logged and yields an empty set instead of an exception, unlike the folder
    * path, which rethrows NotFound. Each listed VM costs one compliance query.
    */
   private Set<ManagedObjectReference> getHostContainerVms(ManagedObjectReference contextObject,
                                                          VumService vumService,
                                                          int baselineId) {
      Set<ManagedObjectReference> result = new HashSet<ManagedObjectReference>();
      ManagedObjectReference[] vmRefs = null;

      try {
         vmRefs = (ManagedObjectReference[]) QueryUtil.getProperty(contextObject, VM);
      } catch (Exception e) {
         LOG.warn("Failed to retrieve VMs for " + contextObject.toString(), e);
      }

      if (vmRefs == null || vmRefs.length == 0) {
         return result;
      }

      for (ManagedObjectReference vmRef : vmRefs) {
         if (isVmApplicableForRemediation(vmRef, vumService, baselineId)) {
            result.add(vmRef);
         }
      }
      return result;
   }

   /**
    * Asks the compliance manager for the entities under the container whose status for this
    * baseline is in BASELINE_COMPLIANCE_STATUSES. Entries without baseline data are skipped, and
    * non-VM entities are filtered out, so only VM references remain.
    */
   private Set<ManagedObjectReference> getVmFolderVms(ManagedObjectReference contextObject,
                                                      VumService vumService,
                                                      int baselineKey) throws UpdateManagerException {
      Set<ManagedObjectReference> result = new HashSet<ManagedObjectReference>();

      try {
         ComplianceStatusManager.EntityStatusSummary summary = vumService.getComplianceManager()
            .queryBaselineStatus(contextObject, BASELINE_COMPLIANCE_STATUSES, new int[] { baselineKey });

         if (summary == null || summary.entityStatus == null || summary.entityStatus.length == 0) {
            return result;
         }

         for (ComplianceStatusManager.EntityComplianceStatus status : summary.entityStatus) {
            if (status.baseline == null || status.baseline.length <= 0) {
               continue;
            }

            if (ObjectReferenceHelper.isVm(status.entity)) {
               result.add(status.entity);
            }
         }
      } catch (NotFound notFound) {
         LOG.error("Failed to retrieve VMs for remediation", notFound);
         // NotFound is wrapped so that callers only have to handle UpdateManagerException.
         throw new UpdateManagerException(notFound);
      }

      return result;
   }

   /**
    * The returned result reports success once the task has been submitted and handed to the
    * monitor, not when remediation finishes.
    */
   private OperationResult remediateVms(VmToolsUpgradeSpec spec,
                                        SoftwareUpdateInfo.TargetComponent baselineType) throws UpdateManagerException {
      OperationResult result = new OperationResult();
      ManagedObjectReference contextObject = objectReferenceHelper.getReference(spec.entityId);
      VumService vumService = vumServiceProvider.getService(contextObject);
      BaselineInfo baseline = VmUpgradesUtil.findPredefinedBaseline(vumService, baselineType);

      ManagedObjectReference[] leafEntityRefsArray = null;
      ManagedObjectReference[] objectsToRemediate = null;

      // A single VM is remediated alone, with no leaf list. A folder or vApp is the remediated
      // object, and the selected leaf VMs narrow it. For other contexts the selected VMs are
      // themselves the objects: a host context with two selected VM URIs gives a two-element array
      // and a null leaf array.
      if (ObjectReferenceHelper.isVm(contextObject)) {
         objectsToRemediate = new ManagedObjectReference[] { contextObject };
      } else if (ObjectReferenceHelper.isFolder(contextObject) || ObjectReferenceHelper.isVApp(contextObject)) {
         objectsToRemediate = new ManagedObjectReference[] { contextObject };
         leafEntityRefsArray = spec.leafVmIds.stream()
                                             .map(objectReferenceHelper::getReference)
                                             .toArray(ManagedObjectReference[]::new);
      } else {
         objectsToRemediate = spec.leafVmIds.stream()
                                            .map(objectReferenceHelper::getReference)
                                            .toArray(ManagedObjectReference[]::new);
      }

      UpdateManager.RemediationSpec nativeSpec = new UpdateManager.RemediationSpec();
      // Only the one predefined baseline for the requested component is applied.
      nativeSpec.baselineId = new int[] { baseline.key };
      nativeSpec.option = new VcIntegrityRemediateOption();
      // Remediation targets the virtual machines
      nativeSpec.option.targetVm = true;
      nativeSpec.option.guestScheduler = getScheduleOptions(spec.scheduleSpec);
      nativeSpec.option.guestRollback = getRollbackOptions(spec.rollbackSpec);

      try {
         ManagedObjectReference remediateTaskRef = vumService.getUpdateManager()
            .remediate(objectsToRemediate, leafEntityRefsArray, nativeSpec);

         VUMTaskManager vumTaskManager = vumService.getVumTaskManager();
         // The task is registered for monitoring only after remediate has returned its reference.
         asyncTaskMonitor.monitorTaskForCompletion(remediateTaskRef, vumTaskManager);
         result.setSuccess(true);
      } catch (NoEntities | RemediateFailure | InvalidArgument e) {
         LOG.error(e);
         result.setSuccess(false);
         result.setErrorMessage(e.getLocalizedMessage());
      }

      return result;
   }

   /**
    * Checks one VM against one baseline. Index 0 of the returned statuses corresponds to the
    * single id passed in. The result is false when there is no status, when the status is outside
    * BASELINE_COMPLIANCE_STATUSES (a Compliant VM, for example), or when NoEntities is thrown.
    */
   private static boolean isVmApplicableForRemediation(ManagedObjectReference vmRef,
                                                       VumService vumService,
                                                       int baselineId) {
      int[] baselineIds = { baselineId };
      try {
         ComplianceStatusManager.EntityBaselinesComplianceSummary summary = vumService.getComplianceManager()
            .queryEntityComplianceStatus(vmRef, baselineIds);

         if (summary.baselinesComplianceStatus == null || summary.baselinesComplianceStatus[0] == null
                  || !Arrays.asList(BASELINE_COMPLIANCE_STATUSES)
                           .contains(summary.baselinesComplianceStatus[0].status)) {
            return false;
         }
      } catch (NoEntities ex) {
         LOG.warn("The object for which compliance is requested is empty", ex);
         return false;
      }

      return true;
   }

   /**
    * Fetches the given property paths for all VMs in one query. The map is keyed by VM reference
    * and then by property path. Any failure becomes UpdateManagerException, so listing aborts
    * rather than returning partial rows.
    */
   private static Map<Object, Map<String, Object>> getVmProperties(Set<ManagedObjectReference> vmRefs,
                                                                   String[] vmProperties) throws UpdateManagerException {
      try {
         return QueryUtil
            .getProperties(vmRefs.toArray(new ManagedObjectReference[vmRefs.size()]), vmProperties)
            .getMap();

      } catch (Exception e) {
         LOG.error("Failed to retrieve VM properties", e);
         throw new UpdateManagerException(e);
      }
   }

   private static void removeDisconnectedVms(Set<ManagedObjectReference> vms,
                                             Map<Object, Map<String, Object>> vmPropertiesMap) {
      // Iterates the property map while removing from the separate set, so the loop never modifies
      // the collection it walks. Any connection state other than connected, including null,
      // removes the VM.
      for (Object vmRef : vmPropertiesMap.keySet()) {
         Map<String, Object> props = vmPropertiesMap.get(vmRef);
         VirtualMachine.ConnectionState connectionState = (VirtualMachine.ConnectionState) props.get("runtime.connectionState");
         if (!VirtualMachine.ConnectionState.connected.equals(connectionState)) {
            vms.remove(vmRef);
         }
      }
   }

   /**
    * Linear search by reference equality. A null array or no match gives null, and because this
    * runs once per row, building a list costs time proportional to the number of VMs times the
    * number of statuses.
    */
   private static BaselineManager.VmToolsStatus findVmToolsStatus(BaselineManager.VmToolsStatus[] vmToolsStatuses,
                                                                  ManagedObjectReference vmRef) {
      if (vmToolsStatuses != null) {
         for (BaselineManager.VmToolsStatus vmToolsStatus : vmToolsStatuses) {
            if (vmRef.equals(vmToolsStatus.vm)) {
               return vmToolsStatus;
            }
         }
      }
      // No status was reported for the VM.
      return null;
   }

   /**
    * Each power-state time is copied as a calendar and also mapped to an action time. For example,
    * if only poweredOnVmsTime is set, online becomes Later while offline and suspended become
    * Immediate.
    */
   private static GuestRemediationScheduleOption getScheduleOptions(VmUpgradeScheduleSpec spec) {
      GuestRemediationScheduleOption result = new GuestRemediationScheduleOption();
      // Suspended VMs are always included
      result.includeSuspendedVM = true;
      result.scheduledTaskName = spec.taskName;
      result.scheduledTaskDescription = spec.taskDescription;
      result.powerOpOnlineTime = VumApiUtil.dateToCalendar(spec.poweredOnVmsTime);
      result.powerOpOfflineTime = VumApiUtil.dateToCalendar(spec.poweredOffVmsTime);
      result.powerOpSuspendedTime = VumApiUtil.dateToCalendar(spec.suspendedVmsTime);
      result.powerOpOnline = dateToActionTimeValue(spec.poweredOnVmsTime);
      result.powerOpOffline = dateToActionTimeValue(spec.poweredOffVmsTime);
      result.powerOpSuspended = dateToActionTimeValue(spec.suspendedVmsTime);

      return result;
   }

   /**
    * A null date means Immediate and any set date means Later; the option fields take the constant
    * names as strings.
    */
   private static String dateToActionTimeValue(Date date) {
      return (date == null ? GuestRemediationScheduleOption.ActionTime.Immediate.name()
                           : GuestRemediationScheduleOption.ActionTime.Later.name());
   }

   /**
    * Copies the caller's snapshot and memory-dump choices field by field into the native rollback
    * option.
    */
   private static GuestRemediationRollbackOption getRollbackOptions(VmUpgradeRollbackSpec spec) {
      GuestRemediationRollbackOption result = new GuestRemediationRollbackOption();
      result.createSnapshot = spec.createSnapshots;
      result.hoursToKeepSnapshot = spec.hoursToKeepSnapshots;
      result.snapshotName = spec.snapshotName;
      result.snapshotDesc = spec.snapshotDescription;
      result.takeMemoryDump = spec.includeMemoryInSnapshots;

      return result;
   }
}
