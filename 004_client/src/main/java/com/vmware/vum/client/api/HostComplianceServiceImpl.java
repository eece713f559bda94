/*
 * Serves compliance data for hosts and their containers from the update manager's remote services.
 * It starts and schedules scans, reports summary, firmware and per-baseline compliance, lists
 * attached baselines and groups, and computes host, baseline and cluster statistics. Each public
 * method turns a URI into a managed object reference, asks vumServiceProvider for the service of
 * that object's server, and then queries that service's compliance, baseline, group and update
 * managers. Results are mapped into client DTO models, and firmware baselines take their status
 * from firmwareService instead of the server's status. Attached baselines and groups are gathered
 * into one list, used for statistics, and then filtered by their isDirectlyAttached flag before
 * being returned.
 */
package com.vmware.vum.client.api;

import com.vmware.vim.binding.impl.vmodl.MethodNameImpl;
import com.vmware.vim.binding.integrity.BaselineAttribute;
import com.vmware.vim.binding.integrity.BaselineComplianceStatus;
import com.vmware.vim.binding.integrity.BaselineGroupComplianceStatus;
import com.vmware.vim.binding.integrity.BaselineGroupManager;
import com.vmware.vim.binding.integrity.BaselineInfo;
import com.vmware.vim.binding.integrity.BaselineManager;
import com.vmware.vim.binding.integrity.BasicComplianceStatus;
import com.vmware.vim.binding.integrity.ComplianceStatusManager;
import com.vmware.vim.binding.integrity.HostUpgradeBaselineSpec;
import com.vmware.vim.binding.integrity.ScheduledTaskManager;
import com.vmware.vim.binding.integrity.SoftwareUpdate;
import com.vmware.vim.binding.integrity.UpdateManager;
import com.vmware.vim.binding.integrity.UpgradeComplianceStatus;
import com.vmware.vim.binding.integrity.UpgradeComplianceStatusCollector;
import com.vmware.vim.binding.integrity.UpgradeProductManager;
import com.vmware.vim.binding.integrity.UpgradeReleaseManager;
import com.vmware.vim.binding.integrity.VUMTaskManager;
import com.vmware.vim.binding.integrity.fault.EnterMaintenanceModeFailure;
import com.vmware.vim.binding.integrity.fault.NoEntities;
import com.vmware.vim.binding.integrity.fault.ScanFailure;
import com.vmware.vim.binding.vim.ClusterComputeResource;
import com.vmware.vim.binding.vim.action.MethodAction;
import com.vmware.vim.binding.vim.action.MethodActionArgument;
import com.vmware.vim.binding.vim.fault.DuplicateName;
import com.vmware.vim.binding.vim.fault.InvalidName;
import com.vmware.vim.binding.vim.fault.InvalidState;
import com.vmware.vim.binding.vim.fault.NotFound;
import com.vmware.vim.binding.vim.scheduler.ScheduledTaskSpec;
import com.vmware.vim.binding.vmodl.LocalizableMessage;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fault.InvalidArgument;
import com.vmware.vim.binding.vmodl.fault.SystemError;
import com.vmware.vise.data.query.ObjectIdentityConstraint;
import com.vmware.vise.data.query.ObjectReferenceService;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.QuerySpec;
import com.vmware.vise.data.query.RelationalConstraint;
import com.vmware.vise.data.query.ResultItem;
import com.vmware.vise.data.query.ResultSet;
import com.vmware.vum.client.BaselineContent;
import com.vmware.vum.client.OperationResult;
import com.vmware.vum.client.UpdateCategory;
import com.vmware.vum.client.UpdateSeverity;
import com.vmware.vum.client.UpdateStatus;
import com.vmware.vum.client.VumCapability;
import com.vmware.vum.client.api.updates.UpdateCategoryConverter;
import com.vmware.vum.client.api.updates.UpdateSeverityConverter;
import com.vmware.vum.client.capability.VumCapabilityProvider;
import com.vmware.vum.client.compliance.HostComplianceService;
import com.vmware.vum.client.compliance.dto.AttachedBaselineGroupModel;
import com.vmware.vum.client.compliance.dto.AttachedBaselineModel;
import com.vmware.vum.client.compliance.dto.AttachedBaselinesStatsModel;
import com.vmware.vum.client.compliance.dto.ContainerComplianceDetailsModel;
import com.vmware.vum.client.compliance.dto.ContainerComplianceModel;
import com.vmware.vum.client.compliance.dto.FirmwareComplianceStatusModel;
import com.vmware.vum.client.compliance.dto.HomeComplianceModel;
import com.vmware.vum.client.compliance.dto.HostComplianceDetailsModel;
import com.vmware.vum.client.compliance.dto.HostComplianceModel;
import com.vmware.vum.client.compliance.dto.HostComplianceStatsModel;
import com.vmware.vum.client.compliance.dto.NonCompliantClusterStatsModel;
import com.vmware.vum.client.compliance.dto.ScanModel;
import com.vmware.vum.client.compliance.dto.SummaryComplianceModel;
import com.vmware.vum.client.dataservice.DataServiceResponse;
import com.vmware.vum.client.dataservice.QueryUtil;
import com.vmware.vum.client.exceptions.UpdateManagerException;
import com.vmware.vum.client.firmware.FirmwareService;
import com.vmware.vum.client.host.QuickBootMode;
import com.vmware.vum.client.remoting.VumService;
import com.vmware.vum.client.remoting.VumServiceProvider;
import com.vmware.vum.client.settings.dto.ScheduledScanSpec;
import com.vmware.vum.client.util.ObjectReferenceHelper;
import com.vmware.vum.client.util.ScanSpecFactory;
import com.vmware.vum.client.util.TaskSchedulerFactory;
import com.vmware.vum.client.util.VumApiUtil;
import com.vmware.vum.client.websocket.AsyncTaskMonitor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/**
 * Provides currently installed patch details for particular hosts and aggregate
 * compliance reports for selected objects types based on the assigned to them
 * baselines and patches.
 *
 */
class HostComplianceServiceImpl extends ComplianceServiceImpl implements HostComplianceService {
   
   // host property names:
   private static final String HOST_NAME = "name";
   
   /**
    * Property path of the host's product version. It is fetched together with the name, the build
    * and the quick boot flag in one property query per container.
    */
   private static final String HOST_VERSION = "config/product/version";
   
   private static final String HOST_BUILD = "config/product/build";
   
   /**
    * Matched by exact string against PropertyValue.propertyName when the query results are read
    * back, so this spelling must match the name the data service returns.
    */
   private static final String QUICK_BOOT_SUPPORTED = "capability.quickBootSupported";
   
   // Query utilities
   private static final int[] EMPTY_BASELINE_IDS_ARRAY = new int[0];
   
   /**
    * True for patch and extension content. containsBaseline uses it to decide whether a baseline
    * group holds anything that can be staged.
    */
   private static final Predicate<BaselineContent> IS_UPDATE = content ->
         content == BaselineContent.EXTENSION || content == BaselineContent.PATCH;
   
   /**
    * True only for image content. It sets hasUpgradeBaseline on group models.
    */
   private static final Predicate<BaselineContent> IS_UPGRADE = content ->
         content == BaselineContent.IMAGE;

   /**
    * Passed to queryForEntity in getAttachedBaselines. Every baseline id that this search returns
    * is counted as directly attached to the entity.
    */
   private static final BaselineManager.BaselinesSearchSpec ATTACHED_BASELINES_SEARCH_SPEC =
         new BaselineManager.BaselinesSearchSpec(true, true, false);
   
   /**
    * Supplies firmware compliance and per-host firmware import state. Baselines that VumApiUtil
    * marks as firmware take their status from here, not from the server's compliance status.
    */
   private final FirmwareService firmwareService;
   /**
    * Reports per-server features. It gates the installed-updates query and the per-baseline entity
    * counts.
    */
   private final VumCapabilityProvider capabilityProvider;
   /**
    * Watches scan tasks after they are started, so scan returns without waiting for the scan to
    * finish.
    */
   private final AsyncTaskMonitor asyncTaskMonitor;

   /**
    * The object reference service and the service provider go to the superclass. The other three
    * collaborators are kept here for firmware, capability and task-monitoring calls.
    */
   HostComplianceServiceImpl(ObjectReferenceService objectReferenceService,
                             VumServiceProvider vumServiceProvider,
                             FirmwareService firmwareService,
                             VumCapabilityProvider capabilityProvider,
                             AsyncTaskMonitor asyncTaskMonitor) {
      super(objectReferenceService, vumServiceProvider);
      this.firmwareService = firmwareService;
      this.capabilityProvider = capabilityProvider;
      this.asyncTaskMonitor = asyncTaskMonitor;
   }
   
   /**
    * {@inheritDoc}
    */
   public OperationResult scan(String contextObjectUri, ScanModel scanModel) {
      // The result starts out successful, and only the faults in the second catch below set it to
      // failure.
      final OperationResult result = new OperationResult();
      result.setSuccess(true);

      try {
         final ManagedObjectReference contextObject = getContextObject(contextObjectUri);
         VumService vumService = vumServiceProvider.getService(contextObject);
         UpdateManager updateManager = vumService.getUpdateManager();
         UpdateManager.ScanSpec spec = ScanSpecFactory.createScanSpec(scanModel);
         // The scan call takes an array of entities, but only the single context object is placed
         // in it.
         ManagedObjectReference[] refs = { contextObject };
         // The call returns a task reference at once, while the scan itself runs on the server.
         ManagedObjectReference taskRef = updateManager.scan(refs, spec);
         VUMTaskManager vumTaskManager = vumService.getVumTaskManager();
         // The task is handed to the monitor for completion tracking. The returned result
         // therefore says only that the task was started, not how the scan ended.
         asyncTaskMonitor.monitorTaskForCompletion(taskRef, vumTaskManager);
      } catch (NoEntities e) {
         logWarning(e, contextObjectUri, "scan");
      } catch (InvalidArgument
            | ScanFailure
            | UpdateManagerException
            | EnterMaintenanceModeFailure e) {
         logWarning(e, contextObjectUri, "scan");
         result.setSuccess(false);
         result.setErrorMessage(e.getMessage());
      }

      return result;
   }

   /**
    * {@inheritDoc}
    */
   public OperationResult scheduleScan(String contextObjectUri, ScheduledScanSpec scheduledScanSpec) {
      final OperationResult result = new OperationResult();
      result.setSuccess(true);

      try {
         // Builds a server-side scheduled task whose action invokes the same scan that scan()
         // calls directly.
         ScheduledTaskSpec scheduledTaskSpec = new ScheduledTaskSpec();
         scheduledTaskSpec.name = scheduledScanSpec.taskName;
         scheduledTaskSpec.description = scheduledScanSpec.taskDescription;
         scheduledTaskSpec.enabled = scheduledScanSpec.enabled;
         scheduledTaskSpec.notification = scheduledScanSpec.sendEmailTo;
         scheduledTaskSpec.scheduler = TaskSchedulerFactory.extractScheduler(scheduledScanSpec);

         // Scan specification for the scheduled task
         UpdateManager.ScanSpec spec = ScanSpecFactory.createScanSpec(scheduledScanSpec.scanModel);

         final ManagedObjectReference contextObject = getContextObject(contextObjectUri);

         // The argument order must match the remote scan method's parameters: first the entity
         // array, then the scan spec, just as in updateManager.scan(refs, spec).
         MethodActionArgument[] args = new MethodActionArgument[] {
         // Objects to scan
         new MethodActionArgument(new ManagedObjectReference[] { contextObject }),
               // Scan specification
               new MethodActionArgument(spec) };

         MethodAction action = new MethodAction();
         // The remote method is named by string here, so this text must match the method the
         // scheduler is to call on the update manager.
         MethodNameImpl methodName = new MethodNameImpl("Scan_Task");
         action.setName(methodName);
         action.setArgument(args);
         scheduledTaskSpec.action = action;

         VumService vumService = vumServiceProvider.getService(contextObject);

         ScheduledTaskManager vumScheduledTaskManager = vumService.getScheduleTaskManager();
         UpdateManager updateManager = vumService.getUpdateManager();

         // The task is created against the update manager's reference, so the scheduler calls
         // Scan_Task on that object. No task is monitored here; success means only that the
         // schedule was created.
         vumScheduledTaskManager.create(updateManager._getRef(), scheduledTaskSpec);
      } catch (InvalidName
            | DuplicateName
            | InvalidArgument
            | UpdateManagerException e) {
         logWarning(e, contextObjectUri, "scheduleScan");
         result.setSuccess(false);
         result.setErrorMessage(e.getMessage());
      }

      return result;
   }

   /**
    * {@inheritDoc}
    */
   public SummaryComplianceModel getSummaryCompliance(String contextObjectUri) throws UpdateManagerException {
      // An empty model is returned whenever the server has no statuses or no host baselines for
      // the object.
      final SummaryComplianceModel result = new SummaryComplianceModel();

      final ManagedObjectReference contextObject = getContextObject(contextObjectUri);
      final VumService vumService = vumServiceProvider.getService(contextObject);

      BaselineComplianceStatus[] complianceStatuses;
      try {
         // Queries one status per baseline that applies to the object. NotFound is logged and
         // rethrown as UpdateManagerException with its localized message.
         complianceStatuses = vumService.getComplianceManager().queryBaselineComplianceStatus(contextObject);
      } catch (NotFound notFound) {
         LOG.error(notFound);
         throw new UpdateManagerException(notFound.getLocalizedMessage());
      }

      if (complianceStatuses == null) {
         return result;
      }

      // The ids keep the order of complianceStatuses. findComplianceStatusByInfo later pairs each
      // info with the status at the same index, so infos must come back in this same order.
      int[] baselineIds = Arrays.stream(complianceStatuses)
            .mapToInt(stat -> stat.key)
            .toArray();
      BaselineInfo[] infos = vumService.getBaselineManager().get(baselineIds);
      if (infos == null || infos.length == 0) {
         return result;
      }

      // Keeps host baselines but drops firmware baselines, so firmware results affect neither the
      // overall status nor the last scan date computed below.
      List<BaselineInfo> hostBaselineInfos = Arrays.stream(infos)
            .filter(VumApiUtil::isHostBaseline)
            .filter(info -> !VumApiUtil.isFirmwareBaseline(info))
            .collect(Collectors.toList());
      if (hostBaselineInfos.isEmpty()) {
         return result;
      }
      
      // Converts each host baseline's status to the client enum, sorts the values by the enum's
      // natural order and keeps the last one. Which status wins therefore depends on the order in
      // which the enum declares its constants.
      result.status = hostBaselineInfos.stream()
            .map(info -> (BaselineComplianceStatus) findComplianceStatusByInfo(info, infos, complianceStatuses))
            .map(baselineCompliance -> VumApiUtil.getBaselineCompliance(baselineCompliance.status))
            .sorted()
            .reduce((a, b) -> b) // Last (therefore most serious) BaselineComplianceStatus
            .orElse(com.vmware.vum.client.BaselineComplianceStatus.COMPLIANT);

      // Only the host baselines, without the firmware baselines
      int[] hostBaselineIds = hostBaselineInfos.stream()
            .mapToInt(info -> info.key)
            .toArray();
      // The summary is queried only for the host baselines without firmware. It is used only to
      // derive the last scan date.
      ComplianceStatusManager.EntityBaselinesComplianceSummary complianceSummary = null;
      try {
         complianceSummary = vumService.getComplianceManager()
               .queryEntityComplianceStatus(contextObject, hostBaselineIds);
      } catch (NoEntities noEntities) {
         // With no entities the summary stays null, and getLastScanDate then returns null.
         LOG.trace("Empty container found while getting compliance summary", noEntities);
      }

      result.lastScanDate = getLastScanDate(complianceSummary);

      return result;
   }
   
   /**
    * Accepts only host or cluster references; any other URI fails before the server is contacted.
    */
   public FirmwareComplianceStatusModel getFirmwareCompliance(String contextObjectUri) throws UpdateManagerException {
      ManagedObjectReference contextObject = objectReferenceHelper.getReference(contextObjectUri);
      if (!ObjectReferenceHelper.isCluster(contextObject) && !ObjectReferenceHelper.isHost(contextObject)) {
         throw new UpdateManagerException(
               String.format("Expected host or cluster uri, but %s was found!", contextObjectUri));
      }
      
      try {
         VumService vumService = vumServiceProvider.getService(contextObject);
         ComplianceStatusManager complianceManager = vumService.getComplianceManager();
         BaselineManager baselineManager = vumService.getBaselineManager();
         
         BaselineComplianceStatus[] baselineComplianceStatuses = complianceManager
               .queryBaselineComplianceStatus(contextObject);
         // No compliance statuses are available
         if (baselineComplianceStatuses == null || baselineComplianceStatuses.length == 0) {
            FirmwareComplianceStatusModel result = new FirmwareComplianceStatusModel();
            result.complianceStatus = com.vmware.vum.client.BaselineComplianceStatus.UNKNOWN;
            result.lastModifiedDate = null;
            return result;
         }

         // The ids are taken in status order and then used to fetch the baseline infos.
         int[] baselineIds = getBaselineIds(baselineComplianceStatuses);
         BaselineInfo[] baselines = baselineManager.get(baselineIds);

         // Only the first firmware baseline found is used, and its lastUpdateTime supplies the
         // model's date.
         Optional<BaselineInfo> firmwareBaseline = Arrays.stream(baselines)
               .filter(VumApiUtil::isFirmwareBaseline)
               .findFirst();
         
         FirmwareComplianceStatusModel model = new FirmwareComplianceStatusModel();
         if (firmwareBaseline.isPresent()) {
            BaselineInfo firmwareBaselineInfo = firmwareBaseline.get();
            // The status comes from firmwareService for the same URI, not from the server's
            // baseline compliance status.
            model.complianceStatus = firmwareService.getFirmwareComplianceStatus(contextObjectUri);
            if (firmwareBaselineInfo.lastUpdateTime != null) {
               model.lastModifiedDate = firmwareBaselineInfo.lastUpdateTime.getTime();
            }
         } else {
            // When no firmware baseline is attached, the object counts as compliant and no date is
            // set.
            model.complianceStatus = com.vmware.vum.client.BaselineComplianceStatus.COMPLIANT;
         }
         
         return model;
      } catch (NotFound e) {
         throw new UpdateManagerException(e);
      }
   }

   /**
    * Returns the directly attached baselines together with every attached group. Groups are not
    * filtered by the directness flag here.
    */
   public List<AttachedBaselineModel> getHostAttachedBaselines(String contextObjectUri)
         throws UpdateManagerException {
      final ManagedObjectReference contextObject = getContextObject(contextObjectUri);
      return getDirectlyAttachedBaselinesAndGroups(contextObject);
   }

   public HostComplianceModel getHostCompliance(String contextObjectUri) throws UpdateManagerException {
      final HostComplianceModel result = new HostComplianceModel();

      final ManagedObjectReference contextObject = getContextObject(contextObjectUri);
      // Gathers both inherited and directly attached baselines, followed by the groups, into one
      // mutable list.
      List<AttachedBaselineModel> attachedBaselinesAndGroups = getAllAttachedBaselinesAndGroups(contextObject);

      if (attachedBaselinesAndGroups.isEmpty()) {
         return result;
      }

      // Calculate host compliance statistics
      calculateHostComplianceStatistics(contextObjectUri, result, attachedBaselinesAndGroups);
      // Include only the directly assigned baselines in the view model
      attachedBaselinesAndGroups.removeIf(attachedBaseline -> !attachedBaseline.isDirectlyAttached);
      result.attachedBaselines = attachedBaselinesAndGroups;

      return result;
   }
   
   /**
    * Fills hostComplianceModel with the patch counts, the baseline status counts, a derived
    * overall status and the last scan date. Input comes from the full attached list and the
    * server's update statuses.
    */
   private void calculateHostComplianceStatistics(String contextObjectUri,
                                                  HostComplianceModel hostComplianceModel,
                                                  List<AttachedBaselineModel> attachedBaselinesAndGroups)
                                                        throws UpdateManagerException {
      
      final ManagedObjectReference contextObject = getContextObject(contextObjectUri);
      final VumService vumService = vumServiceProvider.getService(contextObject);
      final ComplianceStatusManager complianceManager = vumService.getComplianceManager();
      // Only patch and extension baselines are included. Groups carry GROUP content, so they never
      // reach the update status query.
      final int[] baselineIds = getUpdateBaselineIds(attachedBaselinesAndGroups);
      
      ComplianceStatusManager.BaselineUpdateStatus[] baselineUpdateStatuses = null;
      // The remote update status query is skipped when there are no update baselines, which leaves
      // all patch counts at zero.
      if (baselineIds != null && baselineIds.length > 0) {
         try {
            baselineUpdateStatuses = complianceManager.queryUpdateStatus(contextObject, baselineIds);
         } catch (NotFound ex) {
            // NotFound is handed to throwUpdateManagerException with the URI and the action name.
            throwUpdateManagerException(ex, contextObjectUri, "query update status");
         }
      }
      
      // A set removes duplicate update ids across baselines. For example, if baseline A misses
      // updates 5 and 7 and baseline B misses 7, the set is {5, 7}, so two patches are counted.
      Set<Integer> missingUpdates = new HashSet<>();
      if (baselineUpdateStatuses != null && baselineUpdateStatuses.length > 0) {
         for (ComplianceStatusManager.BaselineUpdateStatus updateStatus : baselineUpdateStatuses) {
            ComplianceStatusManager.UpdateCompliantStatus[] updateStatuses = updateStatus.getUpdateStatus();
            if (updateStatuses == null || updateStatuses.length == 0) {
               continue;
            }
            for (ComplianceStatusManager.UpdateCompliantStatus updateCompliantStatus : updateStatuses) {
               if (updateCompliantStatus.missingUpdate != null && updateCompliantStatus.missingUpdate.length > 0) {
                  for (int missingUpdate : updateCompliantStatus.missingUpdate) {
                     missingUpdates.add(missingUpdate);
                  }
               }
            }
         }
      }
      
      // The distinct missing ids, in the set's iteration order. Their count becomes
      // patchesToRemediate.
      final int[] patchesToRemediate = missingUpdates.stream().mapToInt(Integer::intValue).toArray();
      
      SoftwareUpdate[] softwareUpdates = null;
      // The software update details are fetched only when at least one update is missing.
      if (!missingUpdates.isEmpty()) {
         UpdateManager updateManager = vumService.getUpdateManager();
         softwareUpdates = updateManager.getSoftwareUpdate(patchesToRemediate);
      }
      
      int criticalPatches = 0;
      int securityPatches = 0;
      if (softwareUpdates != null) {
         for (SoftwareUpdate softwareUpdate : softwareUpdates) {
            // Updates with no info are skipped, so they count as neither critical nor security.
            if (softwareUpdate.info != null) {
               // Severity and category are checked independently of each other. For example, an
               // update that is both critical and in the security category adds one to each
               // counter.
               if (UpdateSeverityConverter.convert(UpdateSeverity.CRITICAL).equals(
                     softwareUpdate.info.severity)) {
                  criticalPatches++;
               }
               if (UpdateCategoryConverter.convert(UpdateCategory.SECURITY).equals(
                     softwareUpdate.info.hostUpdateCategory)) {
                  securityPatches++;
               }
            }
         }
      }
      
      // The non-compliant and unknown counters include only directly attached entries. The
      // firmware and group flags consider every entry, including inherited ones.
      for (AttachedBaselineModel attachedBaseline : attachedBaselinesAndGroups) {
         if (attachedBaseline.isDirectlyAttached 
               && attachedBaseline.complianceStatus == com.vmware.vum.client.BaselineComplianceStatus.NON_COMPLIANT) {
            hostComplianceModel.nonCompliantBaselines++;
         }
         
         if (attachedBaseline.isDirectlyAttached 
               && attachedBaseline.complianceStatus == com.vmware.vum.client.BaselineComplianceStatus.UNKNOWN) {
            hostComplianceModel.unknownBaselines++;
         }
         
         if (VumApiUtil.isFirmwareBaseline(attachedBaseline)
               && attachedBaseline.complianceStatus != com.vmware.vum.client.BaselineComplianceStatus.COMPLIANT) {
            hostComplianceModel.hasFirmwareUpdate = true;
         }
         
         if (attachedBaseline instanceof AttachedBaselineGroupModel) {
            hostComplianceModel.containsGroup = true;
         }
      }
      
      // UNKNOWN wins over NON_COMPLIANT. For example, one unknown and three non-compliant direct
      // baselines give UNKNOWN. If neither count is positive, the model's existing status is left
      // untouched.
      if (hostComplianceModel.unknownBaselines > 0) {
         hostComplianceModel.complianceStatus = com.vmware.vum.client.BaselineComplianceStatus.UNKNOWN;
      } else if (hostComplianceModel.nonCompliantBaselines > 0) {
         hostComplianceModel.complianceStatus = com.vmware.vum.client.BaselineComplianceStatus.NON_COMPLIANT;
      }
      
      hostComplianceModel.criticalPatchesToRemediate = criticalPatches;
      hostComplianceModel.securityPatchesToRemediate = securityPatches;
      hostComplianceModel.patchesToRemediate = patchesToRemediate.length;
      
      // The summary covers only plain baselines from the list, not groups. It is used here only
      // for the last scan date.
      ComplianceStatusManager.EntityBaselinesComplianceSummary complianceSummary =
            getComplianceSummary(contextObject, attachedBaselinesAndGroups);
      
      hostComplianceModel.lastScanDate = getLastScanDate(complianceSummary);
   }

   /**
    * Builds the container view: the host counts from the server summary, plus the list of attached
    * baselines after the directness filter.
    */
   public ContainerComplianceModel getContainerCompliance(String contextObjectUri)
         throws UpdateManagerException {
      ContainerComplianceModel result = new ContainerComplianceModel();

      final ManagedObjectReference contextObject = getContextObject(contextObjectUri);
      List<AttachedBaselineModel> attachedBaselinesAndGroups = getAllAttachedBaselinesAndGroups(contextObject);

      if (attachedBaselinesAndGroups.isEmpty()) {
         return result;
      }

      // This is null when nothing but groups is attached or the container has no entities. In that
      // case getHostStatistics returns an empty stats model.
      ComplianceStatusManager.EntityBaselinesComplianceSummary complianceSummary =
            getComplianceSummary(contextObject, attachedBaselinesAndGroups);

      // Get host statistics
      result.hostStats = getHostStatistics(complianceSummary, attachedBaselinesAndGroups, contextObjectUri);
      // Include only the directly assigned baselines in the view model
      attachedBaselinesAndGroups.removeIf(attachedBaseline -> !attachedBaseline.isDirectlyAttached);
      result.attachedBaselines = attachedBaselinesAndGroups;

      return result;
   }

   /**
    * Same as the container view, plus per-baseline entity counts and a per-cluster count of
    * non-compliant hosts.
    */
   public HomeComplianceModel getHomeCompliance(String contextObjectUri) throws UpdateManagerException {
      HomeComplianceModel result = new HomeComplianceModel();

      final ManagedObjectReference contextObject = getContextObject(contextObjectUri);
      List<AttachedBaselineModel> attachedBaselinesAndGroups = getAllAttachedBaselinesAndGroups(contextObject);

      if (attachedBaselinesAndGroups.isEmpty()) {
         return result;
      }

      ComplianceStatusManager.EntityBaselinesComplianceSummary complianceSummary =
            getComplianceSummary(contextObject, attachedBaselinesAndGroups);

      // Get host statistics
      result.hostStats = getHostStatistics(complianceSummary, attachedBaselinesAndGroups, contextObjectUri);
      // Include only the directly assigned baselines in the view model
      attachedBaselinesAndGroups.removeIf(attachedBaseline -> !attachedBaseline.isDirectlyAttached);
      result.attachedBaselines = attachedBaselinesAndGroups;

      // Runs after the directness filter, so only the remaining entries receive a stats row.
      result.baselinesStats = getBaselineStatistics(contextObject, attachedBaselinesAndGroups);

      // Cluster statistics need the per-entity statuses in the summary, so they are skipped when
      // no summary was obtained.
      if (complianceSummary != null) {
         result.nonCompliantClusterStats = getNonCompliantClusterStatistics(complianceSummary);
      }

      return result;
   }

   /**
    * Chooses the detail view from the baseline's type string. Upgrade baselines give a single
    * product row, patch and extension baselines give one row per update, and any other type gives
    * an empty list.
    */
   @Override
   public List<HostComplianceDetailsModel> getHostComplianceDetails(String contextObjectUri, int baselineId)
         throws UpdateManagerException {
      try {
         final ManagedObjectReference contextObject = getContextObject(contextObjectUri);

         VumService vumService = vumServiceProvider.getService(contextObject);
         BaselineManager baselineManager = vumService.getBaselineManager();
         BaselineInfo baseline = getBaselineById(baselineId, baselineManager);
         // The type string is compared against BaselineAttribute.BaselineType constants through
         // their toString values.
         String baselineTargetType = baseline.spec.attribute.type;

         if (baselineTargetType.equals(BaselineAttribute.BaselineType.Upgrade.toString())) {
            // The cast relies on an Upgrade-typed baseline carrying a HostUpgradeBaselineSpec.
            String upgradeReleaseKey = ((HostUpgradeBaselineSpec) baseline.spec).upgradeReleaseKey;
            return getUpgradeBaselineDetails(vumService, upgradeReleaseKey);
         } else if (baselineTargetType.equals(BaselineAttribute.BaselineType.Patch.toString()) ||
               baselineTargetType.equals(BaselineAttribute.BaselineType.Extension.toString())) {
            return getUpdateBaselineDetails(vumService, baselineId, contextObject);
         }
      } catch (NotFound e) {
         // NotFound from the lookups below is passed to throwUpdateManagerException with the URI
         // and the action name.
         throwUpdateManagerException(e, contextObjectUri, "getting host compliance details");
      }

      return new ArrayList<>();
   }

   /**
    * Returns one row naming the upgrade product that offers the baseline's release. Its status is
    * always NOT_APPLICABLE and its impact is empty.
    */
   private List<HostComplianceDetailsModel> getUpgradeBaselineDetails(VumService vumService, String upgradeReleaseKey) {
      List<HostComplianceDetailsModel> result = new ArrayList<>();

      UpgradeProductManager upgradeManager = vumService.getProductManager();
      UpgradeReleaseManager releaseManager = vumService.getReleaseManager();

      UpgradeReleaseManager.UpgradeRelease release = releaseManager.getUpgradeRelease(upgradeReleaseKey);
      // Finds the product for this release among the products the product manager reports as
      // available.
      UpgradeProductManager.UpgradeProduct upgradeProduct = ImageServiceImpl
            .getUpgradeProductByReleaseKey(release.getKey(), upgradeManager.getAvailableProduct(), releaseManager);

      HostComplianceDetailsModel detailsModel = new HostComplianceDetailsModel();
      detailsModel.name = upgradeProduct.getName();
      detailsModel.status = UpdateStatus.NOT_APPLICABLE;
      detailsModel.impact = "";
      result.add(detailsModel);

      return result;
   }

   /**
    * Builds one row per software update of the baseline. Each row's status is looked up in the map
    * from queryUpdatesStatuses.
    */
   private List<HostComplianceDetailsModel> getUpdateBaselineDetails(VumService vumService,
                                                                     int baselineId,
                                                                     ManagedObjectReference contextObject)
         throws NotFound {
      List<HostComplianceDetailsModel> result = new ArrayList<>();
      SoftwareUpdate[] updates = queryUpdates(vumService, baselineId);
      // The status query names only this baseline, so the first status entry that
      // queryUpdatesStatuses reads belongs to it.
      Map<Integer, UpdateStatus> updatesStatuses = queryUpdatesStatuses(vumService, contextObject, new int[] { baselineId });
      for (SoftwareUpdate update : updates) {
         HostComplianceDetailsModel detailsModel = new HostComplianceDetailsModel();
         detailsModel.name = update.info.title;
         detailsModel.id = update.info.idByVendor;
         // An update whose key appears in none of the status lists gets a null status.
         detailsModel.status = updatesStatuses.get(update.info.key);
         detailsModel.severity = UpdateSeverityConverter.convert(update.info.severity);
         detailsModel.category = UpdateCategoryConverter.convert(update.info.hostUpdateCategory);
         detailsModel.release = VumApiUtil.getReleases(update.info);
         detailsModel.key = update.info.key;
         if (update.info.installationImpact != null) {
            // Installation impacts are joined with a comma and a space; for example, the entries A
            // and B become "A, B". When there are no impacts, the field is left unset.
            detailsModel.impact = String.join(", ", update.info.installationImpact);
         }
         result.add(detailsModel);
      }
      return result;
   }

   /**
    * Returns the server's reason text for an upgrade baseline's compliance on one object, or null
    * when there is none.
    */
   @Override
   public String getUpgradeComplianceStatusDetails(String contextObjectId, int baselineId) throws UpdateManagerException {
      final ManagedObjectReference contextObject = getContextObject(contextObjectId);
      VumService vumService = vumServiceProvider.getService(contextObject);

      return getUpgradeComplianceStatusReasons(vumService, baselineId, contextObject);
   }


   /**
    * Reads only the first status entry and joins its reason messages, each followed by a newline.
    * For example, messages x and y give "x\ny\n". It returns null when there are no statuses or
    * reasons, or when InvalidState or NotFound occurs.
    */
   private String getUpgradeComplianceStatusReasons(VumService vumService, int baselineId, ManagedObjectReference contextObject) {
      UpgradeComplianceStatusCollector detailedComplianceStatusCollector = null;
      try {
         detailedComplianceStatusCollector = getDetailedComplianceStatusCollector(vumService, baselineId, contextObject);
         UpgradeComplianceStatus[] status = detailedComplianceStatusCollector.getStatus();
         if (status != null && status.length > 0 && status[0] != null
               && ((BasicComplianceStatus) (Object) status[0]).reason != null) {
            StringBuilder statusReason = new StringBuilder();
            for (LocalizableMessage localizableMessage : ((BasicComplianceStatus) (Object) status[0]).reason) {
               statusReason.append(localizableMessage.getMessage()).append('\n');
            }
            return statusReason.toString();
         }
      } catch (InvalidState | NotFound e) {
         logWarning(e, contextObject.toString(), "getComplianceStatusReasons");
      } finally {
         if (detailedComplianceStatusCollector != null) {
            detailedComplianceStatusCollector.remove();
         }
      }
      return null;
   }

   /**
    * Asks the compliance manager to create a detailed status collector for one baseline on the
    * object, then wraps the returned reference in a typed proxy. The caller owns the collector and
    * must call remove on it.
    */
   private UpgradeComplianceStatusCollector getDetailedComplianceStatusCollector(VumService vumService,
                                                                                 int baselineId,
                                                                                 ManagedObjectReference contextObject)
         throws NotFound, InvalidState {
      ComplianceStatusManager complianceManager = vumService.getComplianceManager();
      ComplianceStatusManager.DetailedComplianceStatusSpec detailedComplianceStatusSpec =
            new ComplianceStatusManager.DetailedComplianceStatusSpec();
      detailedComplianceStatusSpec.baseline = new int[] { baselineId };
      ManagedObjectReference detailedComplianceStatusCollectorRef =
            complianceManager.getUpdateComplianceStatus(contextObject, detailedComplianceStatusSpec);
      return vumService.getDetailedComplianceStatusCollector(
            UpgradeComplianceStatusCollector.class, detailedComplianceStatusCollectorRef);
   }

   /**
    * Wraps the single baseline id in an array for the shared per-host builder.
    */
   public List<ContainerComplianceDetailsModel> getContainerComplianceDetails(String contextObjectUri, int baselineId)
         throws UpdateManagerException {
      return getContainerComplianceDetails(contextObjectUri, new int[] { baselineId });
   }

   public List<AttachedBaselineModel> getContainerAttachedBaselines(String contextObjectUri)
         throws UpdateManagerException {
      final ManagedObjectReference contextObject = getContextObject(contextObjectUri);
      return getDirectlyAttachedBaselinesAndGroups(contextObject);
   }

   /**
    * Expands a group into its member baseline ids and reports per-host compliance across all of
    * them.
    */
   public List<ContainerComplianceDetailsModel> getContainerGroupComplianceDetails(String contextObjectUri, int baselineGroupId)
         throws UpdateManagerException {
      final ManagedObjectReference contextObject = getContextObject(contextObjectUri);
      final VumService vumService = vumServiceProvider.getService(contextObject);
      final BaselineGroupManager baselineGroupManager = vumService.getBaselineGroupManager();
      final BaselineGroupManager.BaselineGroupInfo[] groups = baselineGroupManager.get(new int[] { baselineGroupId });

      // Uses the first returned group, which relies on the lookup returning the requested group.
      final BaselineGroupManager.BaselineGroupInfo group = groups[0];

      return getContainerComplianceDetails(contextObjectUri, group.baseline);
   }

   /**
    * Builds one row per host from the server's entity statuses for the given baselines. It then
    * fills each row's name, version, build and quick boot mode with a single property query.
    */
   private List<ContainerComplianceDetailsModel> getContainerComplianceDetails(String contextObjectUri,
                                                                               int[] baselineIds)
         throws UpdateManagerException {
      // With no baseline ids there is nothing to query, so an empty list is returned without
      // contacting the server.
      if (baselineIds == null || baselineIds.length == 0) {
         return Collections.emptyList();
      }

      // Keyed by host reference, so a host listed once per baseline still produces a single row.
      Map<ManagedObjectReference, ContainerComplianceDetailsModel> detailsPerHost = new HashMap<>();

      final ManagedObjectReference contextObject = getContextObject(contextObjectUri);
      ComplianceStatusManager complianceManager = vumServiceProvider.getService(contextObject).getComplianceManager();

      ComplianceStatusManager.EntityBaselinesComplianceSummary entityBaselinesCompliance;
      try {
         entityBaselinesCompliance =
               complianceManager.queryEntityComplianceStatus(contextObject, baselineIds);
         // A summary without per-entity statuses yields no rows.
         if (entityBaselinesCompliance.baselinesComplianceStatus == null) {
            return Collections.emptyList();
         }
      } catch (NoEntities e) {
         logWarning(e, contextObjectUri, "queryEntityComplianceStatus");
         return Collections.emptyList();
      }

      for (ComplianceStatusManager.EntityBaselinesCompliance hostCompliance :
            entityBaselinesCompliance.baselinesComplianceStatus) {

         // When a host appears again for another baseline, its status is merged with
         // aggregateComplianceStatus. For example, COMPLIANT followed by NON_COMPLIANT leaves
         // NON_COMPLIANT.
         if (detailsPerHost.containsKey(hostCompliance.entity)) {
            // Multiple baseline check, keep the worst status
            ContainerComplianceDetailsModel detailsModel = detailsPerHost.get(hostCompliance.entity);
            detailsModel.complianceStatus = aggregateComplianceStatus(detailsModel.complianceStatus,
                  VumApiUtil.getBaselineCompliance(hostCompliance.status));
         } else {
            ContainerComplianceDetailsModel detailsModel = new ContainerComplianceDetailsModel();
            detailsModel.complianceStatus = VumApiUtil.getBaselineCompliance(hostCompliance.status);
            detailsModel.hostId = objectReferenceHelper.getUid(hostCompliance.entity);
            detailsPerHost.put(hostCompliance.entity, detailsModel);
         }
      }

      try {
         // One data service call fetches four properties for every host. Each returned value is
         // matched back to its row through resourceObject.
         DataServiceResponse response = QueryUtil.getProperties(detailsPerHost.keySet().toArray(),
               new String[] { HOST_NAME, HOST_VERSION, HOST_BUILD, QUICK_BOOT_SUPPORTED });

         for (PropertyValue propertyValue : response.getPropertyValues()) {
            ContainerComplianceDetailsModel detailsModel = detailsPerHost.get(propertyValue.resourceObject);

            if (HOST_NAME.equals(propertyValue.propertyName)) {
               detailsModel.hostName = (String) propertyValue.value;
            } else if (HOST_VERSION.equals(propertyValue.propertyName)) {
               detailsModel.hostVersion = (String) propertyValue.value;
            } else if (HOST_BUILD.equals(propertyValue.propertyName)) {
               detailsModel.hostBuild = (String) propertyValue.value;
            } else if (QUICK_BOOT_SUPPORTED.equals(propertyValue.propertyName)) {
               Boolean isQuickBootOn = (Boolean) propertyValue.value;
               // A reported true becomes ON and false becomes OFF.
               detailsModel.quickBootMode = isQuickBootOn ? QuickBootMode.ON : QuickBootMode.OFF;
            }
         }
      } catch (Exception e) {
         // Any failure while reading host properties is passed to throwUpdateManagerException.
         throwUpdateManagerException(e, contextObjectUri,
               "getting the properties of the child hosts");
      }

      // Rows come in the HashMap's iteration order, not in the order the server returned the
      // hosts.
      List<ContainerComplianceDetailsModel> result = new ArrayList<>();
      result.addAll(detailsPerHost.values());
      return result;
   }

   /**
    * Merges two statuses by a fixed precedence: NON_COMPLIANT, then INCOMPATIBLE, then UNKNOWN.
    * For example, INCOMPATIBLE with UNKNOWN gives INCOMPATIBLE. A pair matching none of the three,
    * nulls included, yields COMPLIANT.
    */
   private static com.vmware.vum.client.BaselineComplianceStatus aggregateComplianceStatus(
         com.vmware.vum.client.BaselineComplianceStatus a,
         com.vmware.vum.client.BaselineComplianceStatus b) {
      if (com.vmware.vum.client.BaselineComplianceStatus.NON_COMPLIANT.equals(a) ||
            com.vmware.vum.client.BaselineComplianceStatus.NON_COMPLIANT.equals(b)) {
         return com.vmware.vum.client.BaselineComplianceStatus.NON_COMPLIANT;
      }

      if (com.vmware.vum.client.BaselineComplianceStatus.INCOMPATIBLE.equals(a) ||
            com.vmware.vum.client.BaselineComplianceStatus.INCOMPATIBLE.equals(b)) {
         return com.vmware.vum.client.BaselineComplianceStatus.INCOMPATIBLE;
      }

      if (com.vmware.vum.client.BaselineComplianceStatus.UNKNOWN.equals(a) ||
            com.vmware.vum.client.BaselineComplianceStatus.UNKNOWN.equals(b)) {
         return com.vmware.vum.client.BaselineComplianceStatus.UNKNOWN;
      }

      return com.vmware.vum.client.BaselineComplianceStatus.COMPLIANT;
   }
   
   private ManagedObjectReference getContextObject(String contextObjectUri) {
      return objectReferenceHelper.getReference(contextObjectUri);
   }

   /**
    * Queries per-entity compliance for the plain baselines in the list; groups are excluded. It
    * returns null when there are no plain baselines, and logs NoEntities and returns null in that
    * case.
    */
   private ComplianceStatusManager.EntityBaselinesComplianceSummary getComplianceSummary(
         ManagedObjectReference contextObject,
         List<AttachedBaselineModel> attachedBaselines) throws UpdateManagerException {
      try {
         final VumService vumService = vumServiceProvider.getService(contextObject);
         final ComplianceStatusManager complianceManager = vumService.getComplianceManager();
         final int[] baselineIds = getBaselineIds(attachedBaselines);

         // An empty id array short-circuits to null before the server is contacted.
         if(baselineIds.length <= 0){
             return null;
         }
         
         return complianceManager.queryEntityComplianceStatus(contextObject, baselineIds);
      } catch (NoEntities e) {
         logWarning(e, contextObject.toString(), "queryEntityComplianceStatus");
      }
      return null;
   }

   /**
    * Returns a fresh mutable list with baselines first and groups after them, so callers may call
    * removeIf on it safely.
    */
   private List<AttachedBaselineModel> getAllAttachedBaselinesAndGroups(ManagedObjectReference contextObject)
         throws UpdateManagerException {
      List<AttachedBaselineModel> attachedBaselinesAndGroups = new ArrayList<>();
      List<AttachedBaselineModel> attachedBaselines = getAttachedBaselines(contextObject);
      List<AttachedBaselineGroupModel> attachedBaselineGroups = getAttachedBaselineGroups(contextObject);
      attachedBaselinesAndGroups.addAll(attachedBaselines);
      attachedBaselinesAndGroups.addAll(attachedBaselineGroups);
      return attachedBaselinesAndGroups;
   }

   /**
    * Drops inherited baselines but keeps every group, since only the baseline list is filtered.
    */
   private List<AttachedBaselineModel> getDirectlyAttachedBaselinesAndGroups(ManagedObjectReference contextObject)
         throws UpdateManagerException {
      List<AttachedBaselineModel> attachedBaselinesAndGroups = new ArrayList<>();
      List<AttachedBaselineModel> attachedBaselines = getAttachedBaselines(contextObject);
      // Retrieve only the directly attached baselines
      attachedBaselines.removeIf(attachedBaseline -> !attachedBaseline.isDirectlyAttached);
      attachedBaselinesAndGroups.addAll(attachedBaselines);
      List<AttachedBaselineGroupModel> attachedBaselineGroups = getAttachedBaselineGroups(contextObject);
      attachedBaselinesAndGroups.addAll(attachedBaselineGroups);
      return attachedBaselinesAndGroups;
   }
   
   /**
    * Public form that returns every host baseline of the object, both inherited and direct, each
    * carrying its directness flag.
    */
   @Override
   public List<AttachedBaselineModel> getAttachedBaselines(String contextObjectId)
         throws UpdateManagerException {
         return getAttachedBaselines(objectReferenceHelper.
                  getReference(contextObjectId));
   }
    
   /**
    * Pairs each host baseline's info with its status by position, computes a status (from
    * firmwareService for firmware baselines, otherwise from the server), and marks it as directly
    * attached when its id appears in the queryForEntity result.
    */
   private List<AttachedBaselineModel> getAttachedBaselines(ManagedObjectReference contextObjectRef)
         throws UpdateManagerException {
      VumService vumService = vumServiceProvider.getService(contextObjectRef);

      try {
         BaselineComplianceStatus[] complianceStatuses =
               vumService.getComplianceManager().queryBaselineComplianceStatus(contextObjectRef);
         // A null status array means that no baselines apply, so an empty mutable list is
         // returned.
         if (complianceStatuses == null) {
            return new ArrayList<>();
         }

         // The ids keep the status order so that the infos fetched below can be paired back to
         // statuses by position.
         int[] baselineIds = Arrays.stream(complianceStatuses)
               .mapToInt(stat -> stat.key)
               .toArray();

         BaselineManager.TargetBaselineGroup[] targetBaselineGroups = vumService.getBaselineManager()
               .queryForEntity(contextObjectRef, ATTACHED_BASELINES_SEARCH_SPEC);
         Set<Integer> directlyAttachedBaselines = new HashSet<>();

         // A null result or a null id array in any group simply contributes no direct ids.
         if (targetBaselineGroups != null) {
            for (BaselineManager.TargetBaselineGroup targetBaselineGroup : targetBaselineGroups) {
               if (targetBaselineGroup.baselineId != null) {
                  for (int id : targetBaselineGroup.baselineId) {
                     directlyAttachedBaselines.add(id);
                  }
               }
            }
         }

         BaselineInfo[] infos = vumService.getBaselineManager().get(baselineIds);
         if (infos == null || infos.length == 0) {
            return new ArrayList<>();
         }

         // Baselines that are not host baselines are dropped here, so the result can be shorter
         // than the status array.
         return Arrays.stream(infos)
               .filter(VumApiUtil::isHostBaseline)
               .map(baselineInfo -> {
                  BaselineComplianceStatus baselineCompliance =
                        (BaselineComplianceStatus) findComplianceStatusByInfo(baselineInfo, infos, complianceStatuses);
                  // Firmware baselines take their status from firmwareService using the object's
                  // uid. Every other baseline converts the server's status string.
                  com.vmware.vum.client.BaselineComplianceStatus complianceStatus = VumApiUtil.isFirmwareBaseline(baselineInfo)
                        ? firmwareService.getFirmwareComplianceStatus(objectReferenceHelper.getUid(contextObjectRef))
                        : VumApiUtil.getBaselineCompliance(baselineCompliance.status);
                  return createAttachedBaselineModel(baselineInfo, complianceStatus,
                        directlyAttachedBaselines.contains(baselineInfo.key));
               })
               .collect(Collectors.toList());
      } catch (NotFound notFound) {
         throw new UpdateManagerException(notFound);
      }
   }
   
   /**
    * Builds group models with their compliance status plus flags derived from the member
    * baselines: whether the group holds an upgrade or a firmware baseline, and whether it can be
    * staged.
    */
   private List<AttachedBaselineGroupModel> getAttachedBaselineGroups(ManagedObjectReference contextObjectRef)
         throws UpdateManagerException {

      VumService vumService = vumServiceProvider.getService(contextObjectRef);
      try {
         BaselineGroupComplianceStatus[] complianceStatuses =
               vumService.getComplianceManager().queryBaselineGroupComplianceStatus(contextObjectRef);
         // A null status array yields an immutable empty list, unlike the baseline query, which
         // returns a mutable one.
         if (complianceStatuses == null) {
            return Collections.emptyList();
         }

         int[] baselineIds = Arrays.stream(complianceStatuses)
               .mapToInt(s -> s.key)
               .toArray();

         BaselineGroupManager.BaselineGroupInfo[] infos = vumService.getBaselineGroupManager().get(baselineIds);
         BaselineManager baselineManager = vumServiceProvider.getService(contextObjectRef).getBaselineManager();

         if (infos == null || infos.length == 0) {
            return Collections.emptyList();
         }

         return Arrays.stream(infos)
               .filter(VumApiUtil::isHostBaselineGroup)
               .map(info -> {
                  BaselineGroupComplianceStatus groupCompliance =
                        (BaselineGroupComplianceStatus) findComplianceStatusByInfo(info, infos, complianceStatuses);
                  // A group's status comes from firmwareService only when the group contains a
                  // firmware baseline and has exactly one member. Otherwise the server's group
                  // status is used.
                  com.vmware.vum.client.BaselineComplianceStatus complianceStatus =
                        (VumApiUtil.containsFirmwareBaseline(info, baselineManager) && info.baseline.length == 1)
                        ? firmwareService.getFirmwareComplianceStatus(objectReferenceHelper.getUid(contextObjectRef))
                        : VumApiUtil.getBaselineCompliance(groupCompliance.status);
                  AttachedBaselineGroupModel model = createAttachedBaselineGroupModel(info, complianceStatus);

                  // Member baselines are fetched to set the flags. A group with no members keeps
                  // the model's default flags.
                  int[] groupBaselines = info.baseline;
                  if (groupBaselines != null && groupBaselines.length != 0) {
                     BaselineInfo[] baselineInfos = baselineManager.get(groupBaselines);
                     if (baselineInfos != null && baselineInfos.length > 0) {
                        model.hasUpgradeBaseline = containsBaseline(baselineInfos, IS_UPGRADE);
                        model.hasFirmwareBaseline = VumApiUtil.containsFirmwareBaseline(baselineInfos);
                        // Stageable means no firmware members and at least one patch or extension
                        // member. For example, a group of a patch and an image is stageable, while
                        // a group of a patch and a firmware baseline is not.
                        model.canBeStaged = Arrays.stream(baselineInfos)
                              .filter(VumApiUtil::isFirmwareBaseline)
                              .count() == 0 && containsBaseline(baselineInfos, IS_UPDATE);
                     }
                  }

                  return model;
               })
               .collect(Collectors.toList());
      } catch (NotFound e) {
         LOG.error(e);
         throw new UpdateManagerException(e.getLocalizedMessage());
      }
   }

   /**
    * Parallel-array lookup: finds the position of o1 in seq1 with equals and returns the element
    * at that index in seq2. For example, an info at index 2 of the infos array maps to
    * statuses[2]. This relies on both arrays having the same order and length, and it throws when
    * o1 is missing.
    */
   private Object findComplianceStatusByInfo(Object o1, Object[] seq1, Object[] seq2) {
      int idx = Arrays.asList(seq1).indexOf(o1);
      if (idx < 0) {
         throw new RuntimeException(String.format("%s was not found in %s", o1.toString(), seq1.toString()));
      }
      return seq2[idx];
   }


   /**
    * Extracts the keys in status order, boxing and unboxing each key along the way.
    */
   private int[] getBaselineIds(BaselineComplianceStatus[] status) {
      return Arrays.stream(status)
            .map(s -> s.key)
            .mapToInt(i -> i)
            .toArray();
   }

   /**
    * Keeps only patch and extension entries. Groups and image or other content are excluded.
    */
   private int[] getUpdateBaselineIds(List<? extends AttachedBaselineModel> attachedBaselineModels) {
      return attachedBaselineModels.stream()
            .filter(model -> BaselineContent.PATCH.equals(model.content)
                  || BaselineContent.EXTENSION.equals(model.content))
            .mapToInt(model -> model.id)
            .toArray();
   }

   /**
    * Keeps the plain baselines, separated from the groups by runtime type rather than by content.
    */
   private int[] getBaselineIds(List<? extends AttachedBaselineModel> attachedBaselineModels) {
      return attachedBaselineModels.stream()
            .filter(model -> !(model instanceof AttachedBaselineGroupModel))
            .mapToInt(model -> model.id)
            .toArray();
   }

   /**
    * Keeps only group entries, the complement of the plain baseline filter above.
    */
   private int[] getBaselineGroupIds(List<? extends AttachedBaselineModel> attachedBaselineModels) {
      return attachedBaselineModels.stream()
            .filter(model -> model instanceof AttachedBaselineGroupModel)
            .mapToInt(model -> model.id)
            .toArray();
   }

   /**
    * Copies the summary's entity counts and adds the number of hosts reported for each
    * non-compliant firmware baseline. A host is counted once per such baseline. A null summary
    * gives an all-default model.
    */
   private HostComplianceStatsModel getHostStatistics(ComplianceStatusManager.EntityBaselinesComplianceSummary complianceSummary,
                                                      List<AttachedBaselineModel> attachedBaselines,
                                                      String containerUri) throws UpdateManagerException {
      HostComplianceStatsModel result = new HostComplianceStatsModel();

      if (complianceSummary == null) {
         return result;
      }

      result.nonCompliant = complianceSummary.summary.notCompliantEntities;
      result.incompatible = complianceSummary.summary.inCompatibleEntities;
      result.unknown = complianceSummary.summary.unknownEntities;
      result.compliant = complianceSummary.summary.compliantEntities;

      for(AttachedBaselineModel baseline : attachedBaselines) {
         if (VumApiUtil.isFirmwareBaseline(baseline)
               && baseline.complianceStatus == com.vmware.vum.client.BaselineComplianceStatus.NON_COMPLIANT) {
            // For example, two non-compliant firmware baselines reporting 3 and 2 hosts in
            // hostToImported add 5 to nonCompliantFirmware.
            result.nonCompliantFirmware +=
                  firmwareService.getFirmwareImportedStatePerHost(containerUri, baseline.id).hostToImported
                        .size();
         }
      }

      result.lastScanDate = getLastScanDate(complianceSummary);

      return result;
   }

   /**
    * Returns the software updates of a baseline, or an empty array when it has no update groups or
    * the update lookup returns null.
    */
   private SoftwareUpdate[] queryUpdates(VumService vumService, int baselineId) throws NotFound {
      BaselineManager baselineManager = vumService.getBaselineManager();
      BaselineManager.UpdateGroup[] updateGroups = baselineManager.queryUpdates(new int[] {baselineId});
      if (updateGroups == null || updateGroups.length == 0) {
         return new SoftwareUpdate[0];
      }
      // Only the updates of the first update group are used
      UpdateManager updateManager = vumService.getUpdateManager();
      // Only the first update group's ids are resolved, so updates in any later groups are not
      // listed.
      SoftwareUpdate[] updates = updateManager.getSoftwareUpdate(updateGroups[0].updateId);
      if (updates == null) {
         updates = new SoftwareUpdate[0];
      }
      return updates;
   }

   /**
    * Fails unless the lookup returns exactly one baseline for the id.
    */
   private BaselineInfo getBaselineById(int baselineId, BaselineManager baselineManager) throws UpdateManagerException {
      BaselineInfo[] baseline = baselineManager.get(new int[] {baselineId});
      if (baseline == null || baseline.length != 1) {
         throw new UpdateManagerException("Unable to identify a unique baseline with ID " + baselineId);
      }
      return baseline[0];
   }

   /**
    * Returns the update ids reported as installed on the object. Servers without the overall
    * update compliance feature get an empty array, and the server is not queried for them.
    */
   @Override
   public int[] queryInstalledUpdates(String contextObjectUri) throws UpdateManagerException {
      final ManagedObjectReference contextObject = getContextObject(contextObjectUri);
      final VumCapability vumCapability = capabilityProvider.getCapability(contextObject.getServerGuid());
      if (!vumCapability.overallUpdateComplianceSupported) {
         return new int[0];
      }

      final VumService vumService = vumServiceProvider.getService(contextObject);
      int[] result = new int[0];
      try {
         ComplianceStatusManager complianceManager = vumService.getComplianceManager();
         ComplianceStatusManager.BaselineUpdateStatus[] baselineUpdateStatuses =
            complianceManager.queryUpdateStatus(contextObject, EMPTY_BASELINE_IDS_ARRAY);
         if (baselineUpdateStatuses == null ||
               baselineUpdateStatuses.length == 0 ||
               baselineUpdateStatuses[0].updateStatus == null ||
               baselineUpdateStatuses[0].updateStatus.length == 0) {
            return result;
         }
         ComplianceStatusManager.UpdateCompliantStatus updateStatuses = baselineUpdateStatuses[0].updateStatus[0];
         result = updateStatuses.installedUpdate;
      } catch (NotFound e) {
         // NotFound is logged, and the empty array is returned instead of an error.
         LOG.error("Error while retrieving the list of installed updates", e);
      }

      return result;
   }
   
   /**
    * Maps each update id of the first status entry to its status. The lists are applied in a fixed
    * order, and later lists overwrite earlier ones.
    */
   private Map<Integer, UpdateStatus> queryUpdatesStatuses(VumService vumService,
                                                           ManagedObjectReference contextObject,
                                                           int[] baselineIds) throws NotFound {
      Map<Integer, UpdateStatus> updateStatusesMap = new HashMap<>();
      ComplianceStatusManager complianceManager = vumService.getComplianceManager();
      ComplianceStatusManager.BaselineUpdateStatus[] baselineUpdateStatuses =
            complianceManager.queryUpdateStatus(contextObject, baselineIds);
      if (baselineUpdateStatuses == null ||
            baselineUpdateStatuses.length == 0 ||
            baselineUpdateStatuses[0] == null ||
            baselineUpdateStatuses[0].updateStatus == null ||
            baselineUpdateStatuses[0].updateStatus.length == 0) {
         return updateStatusesMap;
      }
      // Only the first update status item is used
      ComplianceStatusManager.UpdateCompliantStatus updateStatuses = baselineUpdateStatuses[0].updateStatus[0];
      // Because each later call overwrites earlier entries, an id listed both as missing and as a
      // conflict ends up as CONFLICT.
      addUpdateStatuses(UpdateStatus.MISSING, updateStatuses.missingUpdate, updateStatusesMap);
      addUpdateStatuses(UpdateStatus.INSTALLED, updateStatuses.installedUpdate, updateStatusesMap);
      addUpdateStatuses(UpdateStatus.STAGED, updateStatuses.stagedUpdate, updateStatusesMap);
      addUpdateStatuses(UpdateStatus.NOT_APPLICABLE, updateStatuses.notApplicableUpdate, updateStatusesMap);
      addUpdateStatuses(UpdateStatus.UNKNOWN, updateStatuses.UnknownUpdate, updateStatusesMap);
      addUpdateStatuses(UpdateStatus.CONFLICT, updateStatuses.conflict, updateStatusesMap);
      addUpdateStatuses(UpdateStatus.OBSOLETED_BY_HOST, updateStatuses.obsoletedByHost, updateStatusesMap);
      addUpdateStatuses(UpdateStatus.MISSING_PACKAGE, updateStatuses.missingPackage, updateStatusesMap);
      addUpdateStatuses(UpdateStatus.NOT_INSTALLABLE, updateStatuses.notInstallable, updateStatusesMap);
      addUpdateStatuses(UpdateStatus.NEW_MODULE, updateStatuses.newModule, updateStatusesMap);
      addUpdateStatuses(UpdateStatus.UNSUPPORTED_UPGRADE, updateStatuses.unSupportedUpgrade, updateStatusesMap);
      addUpdateStatuses(UpdateStatus.INCOMPATIBLE_HARDWARE, updateStatuses.incompatibleHardware, updateStatusesMap);
      addUpdateStatuses(UpdateStatus.CONFLICTING_NEW_MODULE, updateStatuses.conflictingNewModule, updateStatusesMap);
      addUpdateStatuses(UpdateStatus.INSTALLED_RECALLED, updateStatuses.installedRecalled, updateStatusesMap);
      addUpdateStatuses(UpdateStatus.NOT_APPLICABLE_RECALLED, updateStatuses.notApplicableRecalled, updateStatusesMap);
      addUpdateStatuses(UpdateStatus.PREREQUISITE_RECALLED, updateStatuses.prerequisiteRecalled, updateStatusesMap);
      addUpdateStatuses(UpdateStatus.MISSING_RECALLED, updateStatuses.missingRecalled, updateStatusesMap);
      addUpdateStatuses(UpdateStatus.NEW_MODULE_RECALLED, updateStatuses.newModuleRecalled, updateStatusesMap);
      addUpdateStatuses(UpdateStatus.PREREQUISITE_RECALLED_INSTALLED,
                        updateStatuses.prerequisiteRecalledInstalled, updateStatusesMap);
      addUpdateStatuses(UpdateStatus.INCOMPATIBLE_SOFTWARE_CONFIG,
                        updateStatuses.incompatibleSoftwareConfig, updateStatusesMap);
      return updateStatusesMap;
   }
   
   /**
    * Null id lists are skipped. Each id is put into the map, replacing any status it already had.
    */
   private void addUpdateStatuses(UpdateStatus status,
                                  int[] updateIds,
                                  Map<Integer, UpdateStatus> statusesMap) {
      if (updateIds == null) {
         return;
      }

      for (int updateId : updateIds) {
         statusesMap.put(updateId, status);
      }
   }

   /**
    * True when any baseline's content matches the predicate; an empty array gives false.
    */
   private boolean containsBaseline(BaselineInfo[] baselineInfos, Predicate<BaselineContent> predicate) {
      return Arrays.stream(baselineInfos)
            .map(VumApiUtil::getBaselineContent)
            .filter(predicate)
            .count() > 0;
   }

   /**
    * Maps a baseline info to the client model. Only patch and extension content can be staged, and
    * lastModified stays unset when the server gives no update time.
    */
   private AttachedBaselineModel createAttachedBaselineModel(BaselineInfo baselineInfo,
                                                             com.vmware.vum.client.BaselineComplianceStatus complianceStatus,
                                                             boolean isDirectlyAttached) {
      AttachedBaselineModel result = new AttachedBaselineModel();
      result.id = baselineInfo.key;
      result.name = baselineInfo.spec.name;
      result.description = baselineInfo.spec.description;
      result.complianceStatus = complianceStatus;
      result.type = VumApiUtil.getBaselineType(baselineInfo);
      result.content = VumApiUtil.getBaselineContent(baselineInfo);
      result.contentVersions = VumApiUtil.getBaselineContentVersions(baselineInfo);
      result.canBeStaged = BaselineContent.PATCH.equals(result.content) || BaselineContent.EXTENSION.equals(result.content);

      if (baselineInfo.lastUpdateTime != null) {
         result.lastModified = baselineInfo.lastUpdateTime.getTime();
      }

      result.isDirectlyAttached = isDirectlyAttached;

      return result;
   }

   /**
    * Maps a group info with content GROUP. The directness flag and the member-derived flags are
    * not set here; the caller sets the member flags after this returns.
    */
   private AttachedBaselineGroupModel createAttachedBaselineGroupModel(BaselineGroupManager.BaselineGroupInfo baselineGroupInfo,
                                                                       com.vmware.vum.client.BaselineComplianceStatus complianceStatus) {
      AttachedBaselineGroupModel result = new AttachedBaselineGroupModel();
      result.id = baselineGroupInfo.key;
      result.name = baselineGroupInfo.name;
      result.description = baselineGroupInfo.description;
      result.complianceStatus = complianceStatus;
      result.type = VumApiUtil.getBaselineType(baselineGroupInfo);
      result.content = BaselineContent.GROUP;
      result.contentVersions = VumApiUtil.getBaselineContentVersions(baselineGroupInfo);

      if (baselineGroupInfo.lastUpdateTime != null) {
         result.lastModified = baselineGroupInfo.lastUpdateTime.getTime();
      }
      return result;
   }

   /**
    * Builds one stats row per attached entry with its name and status. When the server supports
    * entity counts, each row also gets a total and a non-compliant count from a single counts
    * query.
    */
   private List<AttachedBaselinesStatsModel> getBaselineStatistics(ManagedObjectReference contextObject,
                                                                   List<AttachedBaselineModel> attachedBaselines) {
      List<AttachedBaselinesStatsModel> result = new ArrayList<>();

      VumCapability capability = capabilityProvider.getCapability(contextObject.getServerGuid());
      // Servers without count support get rows with only a name and a status, and no remote query
      // is made.
      if (!capability.hostComplianceCountsSupported) {
         for (AttachedBaselineModel attachedBaseline : attachedBaselines) {
            AttachedBaselinesStatsModel attachedBaselinesModel = new AttachedBaselinesStatsModel();
            result.add(attachedBaselinesModel);
            attachedBaselinesModel.name = attachedBaseline.name;
            attachedBaselinesModel.complianceStatus = attachedBaseline.complianceStatus;
         }

         return result;
      }

      // Baseline and group counts are kept in separate maps, so the lookup below can choose by
      // entry kind even when a baseline and a group share an id.
      Map<Integer, ComplianceStatusManager.EntityComplianceCountsPerBlOrBlGroup> baselineCountsMap = new HashMap<>();
      Map<Integer, ComplianceStatusManager.EntityComplianceCountsPerBlOrBlGroup> baselineGroupCountsMap =
            new HashMap<>();

      try {
         final VumService vumService = vumServiceProvider.getService(contextObject);
         final ComplianceStatusManager complianceManager = vumService.getComplianceManager();
         final int[] baselineIds = getBaselineIds(attachedBaselines);
         final int[] baselineGroupIds = getBaselineGroupIds(attachedBaselines);

         ComplianceStatusManager.EntityComplianceCountsPerBlOrBlGroup[] complianceCounts =
               complianceManager.queryEntityComplianceCounts(contextObject, baselineIds, baselineGroupIds);

         Arrays.stream(complianceCounts).forEach(complianceCount -> {
            if (complianceCount.isSingleBaseline) {
               baselineCountsMap.put(complianceCount.id, complianceCount);
            } else {
               baselineGroupCountsMap.put(complianceCount.id, complianceCount);
            }
         });

      } catch (NoEntities e) {
         logWarning(e, contextObject.toString(), "queryEntityComplianceCounts");
      } catch (SystemError e) {
         logWarning(e, contextObject.toString(), "queryEntityComplianceCounts");
      } catch (Exception e) {
         logWarning(e, contextObject.toString(), "queryEntityComplianceCounts");
      }

      for (AttachedBaselineModel attachedBaseline : attachedBaselines) {
         AttachedBaselinesStatsModel attachedBaselinesModel = new AttachedBaselinesStatsModel();
         result.add(attachedBaselinesModel);
         attachedBaselinesModel.name = attachedBaseline.name;
         attachedBaselinesModel.complianceStatus = attachedBaseline.complianceStatus;

         ComplianceStatusManager.EntityComplianceCountsPerBlOrBlGroup complianceCounts =
               (attachedBaseline instanceof AttachedBaselineGroupModel)
                     ? baselineGroupCountsMap.get(attachedBaseline.id)
                     : baselineCountsMap.get(attachedBaseline.id);

         // An entry the server returned no counts for keeps its default counts and still appears
         // in the result.
         if (complianceCounts == null) {
            continue;
         }
         ComplianceStatusManager.EntityComplianceCountsSummary statusSummary = complianceCounts.summary;

         // The total sums all four entity categories. For example, 3 compliant, 2 non-compliant, 1
         // incompatible and 0 unknown give a total of 6 and a non-compliant count of 2.
         attachedBaselinesModel.total = statusSummary.compliantEntities + statusSummary.notCompliantEntities
               + statusSummary.inCompatibleEntities + statusSummary.unknownEntities;

         attachedBaselinesModel.nonCompliant = statusSummary.notCompliantEntities;
      }

      return result;
   }

   /**
    * Collects the hosts with at least one NotCompliant entry, asks the data service for the name
    * of each host's cluster parent, and counts the non-compliant hosts per cluster.
    */
   private List<NonCompliantClusterStatsModel> getNonCompliantClusterStatistics(
         ComplianceStatusManager.EntityBaselinesComplianceSummary complianceSummary) throws UpdateManagerException {
      Set<ManagedObjectReference> nonCompliantHosts = new HashSet<>();
      ComplianceStatusManager.EntityBaselinesCompliance[] baselinesStatuses = complianceSummary.baselinesComplianceStatus;
      for (ComplianceStatusManager.EntityBaselinesCompliance baselineStatus : baselinesStatuses) {
         // The server status string is compared with the name of the NotCompliant constant. The
         // set counts a host only once even if several baselines fail on it.
         if (BaselineComplianceStatus.Status.NotCompliant.name().equals(baselineStatus.status)) {
            nonCompliantHosts.add(baselineStatus.entity);
         }
      }

      List<NonCompliantClusterStatsModel> result = new ArrayList<>();
      if (nonCompliantHosts.isEmpty()) {
         return result;
      }

      try {
         Map<PropertyValue, Integer> clusterStatisticsMap = new HashMap<>();

         // One query per host: a parent relation of cluster type from that host's identity, asking
         // only for the name.
         QuerySpec[] querySpecs = new QuerySpec[nonCompliantHosts.size()];
         int i = 0;
         for (ManagedObjectReference host : nonCompliantHosts) {
            ObjectIdentityConstraint objectConstraint = QueryUtil.createObjectIdentityConstraint(host);
            RelationalConstraint relationalConstraint =
                  QueryUtil.createRelationalConstraint("parent", objectConstraint, true, ClusterComputeResource.class
                        .getSimpleName());
            querySpecs[i++] = QueryUtil.buildQuerySpec(relationalConstraint, new String[] { "name" });
         }
         // All host queries are sent together in one multi-spec call.
         ResultSet[] resultSets = QueryUtil.getDataMultiSpec(querySpecs);

         for (ResultSet resultSet : resultSets) {
            for (ResultItem item : resultSet.items) {
               for (PropertyValue propertyValue : item.properties) {
                  // Each returned name value adds one to its key. For example, hosts h1 and h2 in
                  // cluster C both return C's name, so C's count becomes 2, provided the two
                  // PropertyValue objects compare equal.
                  incrementCount(propertyValue, clusterStatisticsMap, 1);
               }
            }
         }

         for (PropertyValue propertyValue : clusterStatisticsMap.keySet()) {
            // Only values whose resource object is a cluster become rows, and each row reports the
            // cluster's uid, name and count.
            if (ObjectReferenceHelper.isCluster((ManagedObjectReference) propertyValue.resourceObject)) {
               NonCompliantClusterStatsModel nonCompliantClusterStatsModel = new NonCompliantClusterStatsModel();
               nonCompliantClusterStatsModel.clusterId = objectReferenceHelper
                     .getUid((ManagedObjectReference) propertyValue.resourceObject);
               nonCompliantClusterStatsModel.clusterName = (String) propertyValue.value;
               nonCompliantClusterStatsModel.nonCompliantHostsCount =
                     getCount(propertyValue, clusterStatisticsMap);
               result.add(nonCompliantClusterStatsModel);
            }
         }
      } catch (Exception e) {
         // Any failure is passed to throwUpdateManagerException with an empty URI.
         throwUpdateManagerException(e, "", "calculating non compliant cluster statistics");
      }
      return result;
   }

   /**
    * Returns the latest non-null scan time across all entity entries, or null when there is no
    * summary, no entries or no times. For example, scan times on the 1st and the 5th give the 5th.
    */
   private static Date getLastScanDate(ComplianceStatusManager.EntityBaselinesComplianceSummary complianceSummary) {
      if (complianceSummary == null || complianceSummary.baselinesComplianceStatus == null) {
         return null;
      }
      return Arrays.stream(complianceSummary.baselinesComplianceStatus)
            .map(ComplianceStatusManager.EntityBaselinesCompliance::getLastScanTime)
            .filter(Objects::nonNull)
            .map(Calendar::getTime)
            .max(Date::compareTo)
            .orElse(null);
   }

   /**
    * Adds count to the value stored for id, treating a missing key as zero. For example, with an
    * empty map, two calls with count 1 leave 2.
    */
   private <T> void incrementCount(T id, Map<T, Integer> countMap, int count) {
      Integer baselineToHostCount = countMap.get(id);
      if (baselineToHostCount == null) {
         baselineToHostCount = 0;
      }
      countMap.put(id, baselineToHostCount + count);
   }

   /**
    * Returns the stored count, or zero when the key is absent.
    */
   private <T> int getCount(T id, Map<T, Integer> countMap) {
      Integer count = countMap.get(id);
      return count != null ? count : 0;
   }
}
