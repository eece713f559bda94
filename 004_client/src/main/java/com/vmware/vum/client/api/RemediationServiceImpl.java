/*
 * Serves the remediation workflow of the update-manager client. It lists the baselines, hosts and
 * updates a user can remediate, runs and reads remediation pre-checks, and starts stage and
 * remediate tasks on the server. Each public method turns a context URI into a managed object
 * reference through objectReferenceHelper, then picks the VumService and capability for that
 * object's server and calls its update, baseline or compliance managers. Host data is read in bulk
 * through QueryUtil property queries and mapped into models. Methods that start tasks wait on the
 * returned task reference through the task monitors before they report success.
 */
package com.vmware.vum.client.api;

import com.google.common.primitives.Ints;
import com.vmware.vim.binding.integrity.BaselineComplianceStatus;
import com.vmware.vim.binding.integrity.BaselineInfo;
import com.vmware.vim.binding.integrity.BaselineManager;
import com.vmware.vim.binding.integrity.ComplianceStatusManager;
import com.vmware.vim.binding.integrity.HostRemediationScheduleOption;
import com.vmware.vim.binding.integrity.HostUpgradeOptionManager;
import com.vmware.vim.binding.integrity.UpdateManager;
import com.vmware.vim.binding.integrity.VUMTaskManager;
import com.vmware.vim.binding.integrity.VcIntegrityRemediateOption;
import com.vmware.vim.binding.integrity.VcIntegrityStageOption;
import com.vmware.vim.binding.integrity.fault.NoEntities;
import com.vmware.vim.binding.integrity.fault.RemediateFailure;
import com.vmware.vim.binding.integrity.fault.StageFailure;
import com.vmware.vim.binding.vim.HostSystem;
import com.vmware.vim.binding.vmodl.KeyAnyValue;
import com.vmware.vim.binding.vmodl.LocalizableMessage;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.query.ObjectReferenceService;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vum.client.BaselineContent;
import com.vmware.vum.client.KeyValuePair;
import com.vmware.vum.client.OperationResult;
import com.vmware.vum.client.RemediationStatus;
import com.vmware.vum.client.VumCapability;
import com.vmware.vum.client.api.remediation.RemediationPatchesFilter;
import com.vmware.vum.client.api.remediation.RemediationPatchesFilterFactory;
import com.vmware.vum.client.baselineGroups.BaselineGroupService;
import com.vmware.vum.client.baselineGroups.dto.BaselineGroupRemediationModel;
import com.vmware.vum.client.baselines.BaselineService;
import com.vmware.vum.client.baselines.dto.BaselineModel;
import com.vmware.vum.client.baselines.dto.BaselineRemediationModel;
import com.vmware.vum.client.capability.VumCapabilityProvider;
import com.vmware.vum.client.dataservice.DataServiceResponse;
import com.vmware.vum.client.dataservice.QueryUtil;
import com.vmware.vum.client.exceptions.UpdateManagerException;
import com.vmware.vum.client.firmware.FirmwareService;
import com.vmware.vum.client.firmware.dto.FirmwareUpdateModel;
import com.vmware.vum.client.host.QuickBootMode;
import com.vmware.vum.client.patches.dto.PatchModel;
import com.vmware.vum.client.remediate.RemediationService;
import com.vmware.vum.client.remediate.dto.BaselineRemediationSpec;
import com.vmware.vum.client.remediate.dto.EntityRemediationFilter;
import com.vmware.vum.client.remediate.dto.EntityRemediationSpec;
import com.vmware.vum.client.remediate.dto.EntityStagingSpec;
import com.vmware.vum.client.remediate.dto.PatchesForHostsQueryModel;
import com.vmware.vum.client.remediate.dto.RemediationHostModel;
import com.vmware.vum.client.remediate.dto.RemediationPrecheckResultModel;
import com.vmware.vum.client.remediate.dto.RemediationPrecheckStatusModel;
import com.vmware.vum.client.remediate.dto.RemediationPrecheckSummaryModel;
import com.vmware.vum.client.remediate.dto.RemediationUpdatesModel;
import com.vmware.vum.client.remoting.VumService;
import com.vmware.vum.client.remoting.VumServiceProvider;
import com.vmware.vum.client.settings.SettingsService;
import com.vmware.vum.client.settings.dto.RemediationSettingsModel;
import com.vmware.vum.client.util.ObjectReferenceHelper;
import com.vmware.vum.client.util.TaskMonitor;
import com.vmware.vum.client.util.VumApiUtil;
import com.vmware.vum.client.websocket.AsyncTaskMonitor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Implementation of the remediation service.
 */
public class RemediationServiceImpl implements RemediationService {
   private static final Log LOG = LogFactory.getLog(RemediationServiceImpl.class);

   /**
    * Compliance statuses passed to queryBaselineStatus in getHostsForRemediation, so only entities
    * in one of these three states come back as remediation candidates.
    */
   private static final String[] BASELINE_COMPLIANCE_STATUSES = new String[] {
         BaselineComplianceStatus.Status.NotCompliant.toString(),
         BaselineComplianceStatus.Status.Unknown.toString(),
         BaselineComplianceStatus.Status.Incompatible.toString()};
   /**
    * Property keys used both in the HOST_INFO_PROPS query and as lookup keys into the per-host
    * property maps it returns, so each name must match the queried property exactly.
    */
   private static final String HOST_NAME = "name";
   private static final String RUNTIME_CONNECTION_STATE =
         "runtime.connectionState";
   private static final String GRANTED_PRIVILEGES = "grantedPrivileges";
   /**
    * Privilege id that a host's grantedPrivileges must contain before the host is listed in the
    * remediation wizard.
    */
   private static final String REMEDIATE_PRIVILEGE_ID =
         "VcIntegrity.Updates.com.vmware.vcIntegrity.Remediate";
   /**
    * Queried with the other host properties; parseResponse sets a quick boot mode only when the
    * returned map has this key.
    */
   private static final String QUICK_BOOT_SUPPORTED =
         "capability.quickBootSupported";

   /**
    * Properties fetched for every candidate host in one query; the name and version fill the host
    * model, and the connection state and privileges decide whether the host is shown.
    */
   private static final String[] HOST_INFO_PROPS =
         new String[] {HOST_NAME, "config.product.version",
                       RUNTIME_CONNECTION_STATE, GRANTED_PRIVILEGES,
                       QUICK_BOOT_SUPPORTED};

   /**
    * Single property read from a datacenter or folder by getHosts; its value is treated as the
    * array of host references under that container.
    */
   private static final String[] HOST_PROPS = new String[] {"host"};

   /**
    * Pre-check problem keys that precheck leaves out of its result, even when the server reports
    * them.
    */
   private static final List<String> EXCLUDED_PRECHECK_PROBLEMS = Arrays
         .asList(new String[] {"com.vmware.vcIntegrity.RemediatePrecheck.EVCDisabled"});

   /** Helper for managing the reference of the vSphere managed object. */
   private final ObjectReferenceHelper objectReferenceHelper;

   /** Provides the VUM service for the particular context object. */
   private final VumServiceProvider vumServiceProvider;

   /** Provides the VUM capability object for the particular context object. */
   private final VumCapabilityProvider vumCapabilityProvider;

   /** Reference to the SettingsService. */
   private final SettingsService settingsService;

   /** Reference to the FirmwareService. */
   private final FirmwareService firmwareService;

   /** The task monitor to use for waiting for completion of vCenter tasks. */
   private final TaskMonitor taskMonitor;

   /** Reference to the BaselineService. */
   private final BaselineService baselineService;

   /** Reference to the BaselineGroupService. */
   private final BaselineGroupService baselineGroupService;

   /**
    * Used after every task start (precheck, remediate, stage) to follow the server task until it
    * completes.
    */
   private final AsyncTaskMonitor asyncTaskMonitor;

   /**
    * Constructor.
    *
    * @param objectReferenceService Provides the object reference for the context object.
    * @param vumServiceProvider Provides the VUM service for the particular context object.
    * @param vumCapabilityProvider Provides the VUM capability object for the particular context object.
    * @param settingsService Reference to the SettingsService.
    * @param taskMonitor The task monitor to use for waiting for completion of vCenter tasks.
    * @param firmwareService Reference to the FirmwareService.
    * @param baselineService Reference to the BaselineService.
    * @param baselineGroupService Reference to the BaselineGroupService.
    * @param asyncTaskMonitor used to monitor task results
    */
   public RemediationServiceImpl(
      final ObjectReferenceService objectReferenceService,
      final VumServiceProvider vumServiceProvider,
      final VumCapabilityProvider vumCapabilityProvider,
      final SettingsService settingsService,
      final TaskMonitor taskMonitor,
      final FirmwareService firmwareService,
      final BaselineService baselineService,
      final BaselineGroupService baselineGroupService,
      final AsyncTaskMonitor asyncTaskMonitor) {

      // The helper is built here from the reference service rather than injected, so every
      // instance has its own helper over the same service.
      objectReferenceHelper = new ObjectReferenceHelper(objectReferenceService);
      this.vumServiceProvider = vumServiceProvider;
      this.vumCapabilityProvider = vumCapabilityProvider;
      this.settingsService = settingsService;
      this.taskMonitor = taskMonitor;
      this.firmwareService = firmwareService;
      this.baselineService = baselineService;
      this.baselineGroupService = baselineGroupService;
      this.asyncTaskMonitor = asyncTaskMonitor;
   }

   @Override
   public List<BaselineModel> getBaselineForRemediation(final String contextObjectUri,
                                                        final BaselineRemediationSpec [] baselines)
         throws UpdateManagerException {
      // The node id of the context object's server selects where baseline and group models are
      // loaded from.
      String nodeId = vumServiceProvider.getNodeId(objectReferenceHelper.getReference(contextObjectUri));
      // Specs are split by content: GROUP entries go to the group service, all others to the
      // baseline service. For specs [GROUP 4, PATCH 7, FIRMWARE 9] this gives group ids [4] and
      // baseline ids [7, 9].
      int[] baselineGroupIds = Arrays.stream(baselines)
                                     .filter(baseline -> baseline.content == BaselineContent.GROUP)
                                     .mapToInt(baseline -> baseline.id)
                                     .toArray();

      int[] baselineIds = Arrays.stream(baselines)
                                .filter(baseline -> baseline.content != BaselineContent.GROUP)
                                .mapToInt(baseline -> baseline.id)
                                .toArray();
      // Group models are added before plain baseline models, so the result lists groups first and
      // does not keep the caller's order.
      List<BaselineModel> result = new ArrayList<>();

      // Each service is called only when it has at least one id, so a request with no groups never
      // reaches the group service.
      if (baselineGroupIds != null && baselineGroupIds.length > 0) {
         BaselineGroupRemediationModel[] groupModels = baselineGroupService
               .getBaselineGroupRemediationModels(nodeId, baselineGroupIds);
         result.addAll(Arrays.asList(groupModels));
      }
      if (baselineIds != null && baselineIds.length > 0) {
         BaselineRemediationModel[] baselineModels = baselineService.
               getBaselineRemediationModels(nodeId, baselineIds);
         result.addAll(Arrays.asList(baselineModels));
      }
      return result;
   }

   @Override
   public List<RemediationHostModel> getHostsForRemediation(
         final String containerUri,
         final int [] baselineIds) throws UpdateManagerException {
      // The container reference is used both to pick the VumService and as the root of the
      // compliance query.
      ManagedObjectReference contextObject = objectReferenceHelper.getReference(containerUri);
      VumService vumService = vumServiceProvider.getService(contextObject);
      ComplianceStatusManager complianceMgr = vumService.getComplianceManager();

      try {
         // Asks for entities under the container whose compliance is not compliant, unknown or
         // incompatible for the given baselines.
         ComplianceStatusManager.EntityStatusSummary status =
               complianceMgr.queryBaselineStatus(contextObject, BASELINE_COMPLIANCE_STATUSES, baselineIds);

         // With no status rows there is nothing to list, so the property query is skipped and an
         // empty list is returned.
         if (status == null ||
             status.getEntityStatus() == null ||
             status.getEntityStatus().length == 0) {
            return Collections.emptyList();
         }

         // A set is used because the same entity can appear in several status rows; each host is
         // then queried only once.
         Set<ManagedObjectReference> hosts = new HashSet<>();

         for (ComplianceStatusManager.EntityComplianceStatus entityStatus : status.getEntityStatus()) {
            // Rows with no baselines attached are skipped, so their entities never reach the
            // property query or the result.
            if (entityStatus.getBaseline() == null ||
                entityStatus.getBaseline().length == 0) {
               continue;
            } else {
               hosts.add(entityStatus.getEntity());
            }
         }

         // One bulk query reads HOST_INFO_PROPS for all candidate hosts; the returned map is keyed
         // by host reference.
         DataServiceResponse res = QueryUtil.getProperties(hosts.toArray(new ManagedObjectReference[hosts.size()]),
               HOST_INFO_PROPS);

         Map<Object, Map<String, Object>> hostsProps = res.getMap();
         // Hosts are filtered before models are built, and the filtered list then decides which
         // status rows become models.
         List<ManagedObjectReference> hostsValidToDisplay = filterDisconnectedAndNotAuthorizedHosts(hostsProps);
         return buildRemediationHostModels(hostsProps, hostsValidToDisplay, status);

      } catch (Exception e) {
         // Any failure, including one from the property query or from a cast of a property value,
         // is rethrown as UpdateManagerException with this message.
         throw new UpdateManagerException("Failed to retrieve hosts for remediation", e);
      }
   }

   @Override
   public RemediationUpdatesModel getPatchesForRemediation(final String contextObjectUri,
                                                           final PatchesForHostsQueryModel query)
         throws UpdateManagerException {
      // Both baseline ids and host URIs are required; an empty array is rejected just like null,
      // before any server call is made.
      if (query.baselineIds == null || query.baselineIds.length == 0) {
         throw new IllegalArgumentException("No baselineIds passed in PatchesForHostsQueryModel!");
      } else if (query.hostUris == null || query.hostUris.length == 0) {
         throw new IllegalArgumentException("No hostUris passed in PatchesForHostsQueryModel!");
      } else {
         RemediationUpdatesModel model = new RemediationUpdatesModel();
         ManagedObjectReference objectRef = objectReferenceHelper.getReference(contextObjectUri);

         // Whether the context is a host decides which firmware lookup is used and how vendor tool
         // status is read.
         boolean isHost = ObjectReferenceHelper.isHost(objectRef);
         if ((query.hostUris != null && query.hostUris.length != 0) || isHost) {

            VumService vumService = vumServiceProvider.getService(objectRef);

            // Baseline infos are fetched from the server so each id can be routed by its actual
            // content instead of trusting the request.
            BaselineInfo [] infos =
                  vumService.getBaselineManager().get(query.baselineIds);

            if (infos != null && infos.length > 0) {
               // Sets merge updates reported by several baselines of the same kind, so an update
               // shared by two baselines appears once.
               Set<FirmwareUpdateModel> firmwareUpdates = new HashSet<>();
               Set<PatchModel> patches = new HashSet<>();
               for (BaselineInfo info : infos) {
                  BaselineContent content = VumApiUtil.getBaselineContent(info);

                  switch(content) {
                     case FIRMWARE:
                        // Firmware updates are looked up per context object, not per baseline, so
                        // every firmware baseline adds the same set and the set keeps one copy.
                        firmwareUpdates.addAll(getFirmwareUpdatesForRemediation(isHost, objectRef, contextObjectUri,
                                                                                query.hostUris));
                        // Set on each firmware baseline with the same arguments; the flag stays at
                        // its default when no firmware baseline is selected.
                        model.isVendorToolMissing = getIsVendorToolMissing(objectRef, contextObjectUri);
                        break;
                     case PATCH:
                     case EXTENSION:
                        // PATCH and EXTENSION baselines share one path: a filter built from the
                        // whole query returns the patches, and repeated baselines merge into the
                        // same set.
                        RemediationPatchesFilter filter =
                              RemediationPatchesFilterFactory.build(vumService, objectReferenceHelper,
                                                                    contextObjectUri, query);
                        patches.addAll(filter.getPatches());
                        break;
                     default:
                        break;
                  }
               }
               // When the server returns no baseline infos, both lists are left unassigned on the
               // returned model.
               model.patches = new ArrayList<>(new HashSet<>(patches));
               model.firmwareUpdates = new ArrayList<>(firmwareUpdates);
            }
         }
         return model;
      }
   }

   /**
    * Picks the firmware lookup by context type: a host uses its own URI, a cluster its cluster
    * URI, and any other container uses the first selected host.
    */
   private List<FirmwareUpdateModel> getFirmwareUpdatesForRemediation(
         final boolean isHost,
         final ManagedObjectReference objectRef,
         final String contextObjectUri,
         final String [] hostUris) {
      List<FirmwareUpdateModel> firmwareUpdates;
      if (isHost) {
         firmwareUpdates =
               firmwareService.getBaselineFirmwareUpdatesForHost(contextObjectUri);
      } else if (ObjectReferenceHelper.isCluster(objectRef)) {
         firmwareUpdates =
               firmwareService.getBaselineFirmwareUpdates(contextObjectUri);
      } else {
         // otherwise use the first of the selected hosts
         firmwareUpdates =
               firmwareService.getBaselineFirmwareForContainer(hostUris[0]);
      }
      return firmwareUpdates;
   }

   /**
    * Asks the firmware service for vendor tool status only for clusters and hosts; any other
    * context type returns false.
    */
   private boolean getIsVendorToolMissing(final ManagedObjectReference objectRef,
                                          final String contextObjectUri) {
      boolean isImportTool = false;
      KeyValuePair result = null;

      if (ObjectReferenceHelper.isCluster(objectRef)) {
         result = firmwareService.hasPendingVendorToolUpdates(contextObjectUri);
      } else if (ObjectReferenceHelper.isHost(objectRef)) {
         result = firmwareService.hasPendingVendorToolUpdatesOnHost(contextObjectUri);
      }

      if (result != null) {
         // The pair's value is cast to Boolean, so the firmware service must return a Boolean
         // value; a null pair leaves the result false.
         isImportTool = (Boolean) result.value;
      }
      return isImportTool;
   }

   @Override
   public List<RemediationPrecheckResultModel>
         precheck(final String contextObjectUri)
               throws UpdateManagerException {
      List<RemediationPrecheckResultModel> result =
            new ArrayList<>();
      ManagedObjectReference contextObject =
            objectReferenceHelper.getReference(contextObjectUri);

      VumService vumService = vumServiceProvider.getService(contextObject);
      UpdateManager updateManager = vumService.getUpdateManager();

      try {
         // For a datacenter or folder, precheck the hosts under it;
         // otherwise precheck the context object itself.
         ManagedObjectReference [] contextObjects = (ObjectReferenceHelper.isDatacenter(contextObject) ||
                 ObjectReferenceHelper.isFolder(contextObject)) ? getHosts(contextObject) : new ManagedObjectReference [] {contextObject};

         // getHosts returns null when the container has no host property value, and then an empty
         // list is returned without starting a task.
         if (contextObjects == null) {
            return result; // We don't have any hosts to precheck.
         }

         // Starts a server-side pre-check task; the results are read later from the task info, not
         // from this call.
         ManagedObjectReference precheckTaskRef = updateManager.remediatePrecheck(contextObjects);

         try {
            // Wait for the task to complete.
            taskMonitor.monitorTaskCompletion(precheckTaskRef);
         } catch (TaskMonitor.TaskMonitorTimeoutException e) {
            throw new UpdateManagerException("Timed out while waiting for pre-check results", e);
         }
         asyncTaskMonitor.monitorTaskForCompletion(precheckTaskRef, vumService.getVumTaskManager());

         // If the task failed, notify the user.
         VUMTaskManager.VUMTaskInfo vumTaskInfo =
               vumService.getVumTaskManager().getVUMTaskInfo(precheckTaskRef);
         // A task error is rethrown with the server's own message and the fault as cause, instead
         // of returning partial results.
         if (vumTaskInfo.error != null) {
            throw new UpdateManagerException(
                  vumTaskInfo.error.getMessage(),
                  vumTaskInfo.error);
         }

         // Process result and transform that to problem/resolution pairs.
         UpdateManager.PrecheckResults precheckResults =
                  (UpdateManager.PrecheckResults)vumTaskInfo.getResult();

         // A finished task with no result payload yields an empty list, not an error.
         if (precheckResults == null || precheckResults.results == null) {
            return result;
         }

         for (UpdateManager.PrecheckResult precheckResult: precheckResults.results) {
            if (precheckResult.problems == null) {
               continue;
            }
            // problems and resolutions are read at the same index, so each resolution must sit at
            // its problem's position; i still advances for excluded problems, which keeps the two
            // arrays aligned.
            for (int i = 0; i < precheckResult.problems.length; i++) {
               RemediationPrecheckResultModel precheckResultModel =
                     new RemediationPrecheckResultModel();
               String problemKey = precheckResult.problems[i].getKey();
               // Excluded problems are dropped without a model, so they never reach the caller.
               if (!EXCLUDED_PRECHECK_PROBLEMS.contains(problemKey)) {
                  precheckResultModel.problem = problemKey;
                  LocalizableMessage resolutionMsg = precheckResult.resolutions[i];
                  precheckResultModel.resolution = resolutionMsg.getKey();
                  // Resolution arguments are reduced to their values, and whether those values are
                  // localizable vSAN health check ids is recorded next to them.
                  precheckResultModel.resolutionArgs =
                     getArgumentsValues(resolutionMsg.getArg());
                  precheckResultModel.hasLocalizableResolutionArgs =
                     isLocalizableVsanHealthCheckMessage(resolutionMsg);
                  // Cluster, host and VM names come from the result entry, so every problem in the
                  // same entry shares them.
                  precheckResultModel.clusterName = precheckResult.cluster;
                  precheckResultModel.hostName = precheckResult.host;
                  precheckResultModel.vmName = precheckResult.vm;
                  result.add(precheckResultModel);
               }
            }
         }
      } catch (NoEntities e) {
         // A NoEntities fault is logged and swallowed; the list collected so far is returned, and
         // it is empty when the fault came before the loop.
         LOG.warn("Error while trying to run remediate precheck for "
                  + contextObjectUri, e);
      }

      return result;
   }

   /**
    * Returns an empty array for null or empty input, so callers always get a non-null array; each
    * argument value must be a String for the cast to succeed.
    */
   private static String [] getArgumentsValues(KeyAnyValue [] args) {
      if (args == null || args.length < 1) {
         return new String[0];
      }

      String [] result = new String [args.length];
      int i = 0;
      for (KeyAnyValue arg : args) {
         result[i++] = (String)arg.getValue();
      }

      return result;
   }

   /**
    * Get the ManagedObjectReferences of the hosts under the given container.
    *
    * @param container The container that has the hosts.
    * @return The list of ManagedObjectReferences of the hosts.
    * @throws UpdateManagerException If there are error while retrieving the host ids.
    */
   private ManagedObjectReference [] getHosts(ManagedObjectReference container)
         throws UpdateManagerException {
      // The container's host property is read through a single-object query.
      try {
         PropertyValue [] propertyValues =
               QueryUtil.getProperties(
                     new ManagedObjectReference[] {container}, HOST_PROPS).getPropertyValues();

         // No property value means the container exposes no hosts; null is returned here and
         // precheck treats it as nothing to check.
         if (propertyValues == null || propertyValues.length == 0) {
            return null;
         }

         // Only the first property value is used, since exactly one property of one object was
         // asked for.
         return (ManagedObjectReference[]) propertyValues[0].value;
      } catch (Exception e) {
         // Any query or cast failure is wrapped, so callers see only UpdateManagerException.
         throw new UpdateManagerException(e);
      }
   }

   @Override
   public RemediationPrecheckStatusModel getPrecheckStatus(final String contextObjectUri)
         throws UpdateManagerException {
      // The model is created up front so that every early return gives a default status rather
      // than null.
      RemediationPrecheckStatusModel result =
            new RemediationPrecheckStatusModel();
      ManagedObjectReference contextObject =
            objectReferenceHelper.getReference(contextObjectUri);

      VumCapability capability =
            vumCapabilityProvider.getCapability(contextObject.getServerGuid());

      // Servers without pre-check summary support get the default model with no server call.
      if (!capability.remediatePrecheckSummarySupported) {
         return result;
      }

      VumService vumService = vumServiceProvider.getService(contextObject);
      UpdateManager updateManager = vumService.getUpdateManager();

      UpdateManager.PrecheckResultsSummary precheckSummary;

      try {
         // Reads the stored summary of the last pre-check; it does not start a new pre-check.
         precheckSummary =
                  updateManager.getRemediatePrecheckSummary(contextObject);
      } catch (NoEntities e) {
         // A context with no child hosts raises NoEntities, which is logged and answered with the
         // default model.
         LOG.warn("Getting the pre-check status resulted in error due to "
                  + "the entity not having child hosts, thus returning unknown status.", e);
         return result;
      }

      // lastCheck is set only when the summary has a time, otherwise it keeps the model's default.
      if (precheckSummary.time != null) {
         result.lastCheck = precheckSummary.time.getTime();
      }
      result.canRemediate = getRemediationStatus(precheckSummary);

      return result;
   }

   @Override
   public RemediationPrecheckSummaryModel getPrecheckSummary(
                                    final String contextObjectUri)
         throws UpdateManagerException {
      // Same guard sequence as getPrecheckStatus: default model when the capability is missing or
      // the entity has no hosts.
      RemediationPrecheckSummaryModel result =
            new RemediationPrecheckSummaryModel();
      ManagedObjectReference contextObject =
            objectReferenceHelper.getReference(contextObjectUri);

      VumCapability capability =
            vumCapabilityProvider.getCapability(contextObject.getServerGuid());

      if (!capability.remediatePrecheckSummarySupported) {
         return result;
      }

      VumService vumService = vumServiceProvider.getService(contextObject);
      UpdateManager updateManager = vumService.getUpdateManager();

      UpdateManager.PrecheckResultsSummary precheckResultsSummary;

      try {
         precheckResultsSummary =
               updateManager.getRemediatePrecheckSummary(contextObject);
      } catch (NoEntities e) {
         LOG.warn("Getting the pre-check status resulted in error due to "
               + "the entity not having child hosts, thus returning unknown status.", e);
         return result;
      }

      UpdateManager.RemediateIssuesSummary blocking =
         precheckResultsSummary.blockingIssues;
      UpdateManager.RemediateIssuesSummary nonBlocking =
         precheckResultsSummary.nonBlockingIssues;

      // no precheck results
      if (blocking == null && nonBlocking == null) {
         return result;
      }

      if (precheckResultsSummary.time != null) {
         result.lastCheck = precheckResultsSummary.time.getTime();
      }
      result.canRemediate = getRemediationStatus(precheckResultsSummary);

      if (nonBlocking != null) {
         // Non-blocking issues are always counted when present, whatever the remediation status.
         result.numberOfNonBlockingIssues = sumIssueCounters(nonBlocking);
      }

      // Blocking counts are reported only when they block remediation. For blocking issues
      // {cluster 2, VM 1}, the status is CAN_NOT_REMEDIATE and the count is 3; for {0, 0} the
      // status is CAN_REMEDIATE and the count keeps its default.
      if (blocking != null && result.canRemediate == RemediationStatus.CAN_NOT_REMEDIATE) {
         // Blocking issues are counted only when they prevent remediation.
         result.numberOfBlockingIssues = sumIssueCounters(blocking);
      }

      return result;
   }

   /**
    * Adds cluster and VM issue counts into one total, for example 2 cluster issues and 1 VM issue
    * give 3.
    */
   private int sumIssueCounters(UpdateManager.RemediateIssuesSummary summary) {
      return summary.noOfClusterIssues + summary.noOfVMIssues;
   }

   /**
    * Convert EntityRemediationSpec to VUM API friendly
    * update related objects and remediates the selected entity.
    *
    * @param spec EntityRemediationSpec
    * @return {@link OperationResult}
    * @throws UpdateManagerException
    *
    */
   @Override
   public OperationResult remediate(final EntityRemediationSpec spec)
         throws UpdateManagerException {
      // The entity id is resolved once, and its server guid selects the capability that shapes the
      // remediation spec.
      ManagedObjectReference contextObject =
            objectReferenceHelper.getReference(spec.entityId);
      VumService vumService = vumServiceProvider.getService(contextObject);
      VumCapability capability = vumCapabilityProvider.getCapability(contextObject.getServerGuid());
      // Options are built first; baseline ids are set afterwards because they need the VumService
      // to look up baseline content.
      UpdateManager.RemediationSpec nativeSpec = extractUpdateSpec(spec, capability);
      // With an EntityRemediationSpec argument this call picks the remediation overload, which
      // honors spec.filter, rather than the staging one that keeps only patches and extensions.
      nativeSpec.baselineId = getUpdateBaselineIds(vumService, spec);
      try {
         // The context object is the single root, and the leaf references narrow which children
         // are remediated (null for hosts or when none were given).
         ManagedObjectReference remediateTaskRef = vumService.getUpdateManager().remediate(
               new ManagedObjectReference[] {contextObject}, getLeafEntityRefs(contextObject, spec), nativeSpec);

         // Only NoEntities and RemediateFailure are wrapped here; success is reported only after
         // the monitor call returns without an exception.
         asyncTaskMonitor.monitorTaskForCompletion(remediateTaskRef, vumService.getVumTaskManager());
      } catch (NoEntities | RemediateFailure e) {
         throw new UpdateManagerException("Error occurred while trying to remediate entity with ID " + spec.entityId, e);
      }

      // The method's only return reports success, so any failure reaches the caller as an
      // exception.
      OperationResult result = new OperationResult();
      result.setSuccess(true);

      return result;
   }

   @Override
   public OperationResult stagePatches(EntityStagingSpec spec) throws UpdateManagerException {
      ManagedObjectReference contextObject =
            objectReferenceHelper.getReference(spec.entityId);
      VumService vumService = vumServiceProvider.getService(contextObject);

      VcIntegrityStageOption stageOption = new VcIntegrityStageOption();
      // Staging is set up for hosts only, not virtual machines, matching the remediation options.
      stageOption.targetVm = false;

      UpdateManager.StageSpec stageSpec = new UpdateManager.StageSpec();
      stageSpec.option = stageOption;
      // The staging overload keeps only patch and extension baselines, so firmware baselines in
      // the spec are never staged.
      stageSpec.baselineId = getUpdateBaselineIds(vumService, spec);
      try {
         // Same root and leaf layout as remediate, but the server stage call is used and
         // StageFailure is wrapped instead of RemediateFailure.
         ManagedObjectReference taskRef = vumService.getUpdateManager().stage(
               new ManagedObjectReference[] {contextObject}, getLeafEntityRefs(contextObject, spec), stageSpec);

         asyncTaskMonitor.monitorTaskForCompletion(taskRef, vumService.getVumTaskManager());
      } catch (StageFailure | NoEntities e) {
         throw new UpdateManagerException("Error occurred while trying to stage patches for entity with ID " +
               spec.entityId, e);
      }
      OperationResult result = new OperationResult();
      result.setSuccess(true);
      return result;
   }

   /**
    * Loads baseline infos from the server and returns the keys of those matching the predicate, so
    * the result order follows the returned infos.
    */
   private int[] filterByBaselineContent(Predicate<BaselineInfo> predicate, BaselineManager baselineManager,
         int[] baselineIds) {
      BaselineInfo [] infos = baselineManager.get(baselineIds);

      return Arrays.stream(infos).filter(predicate).mapToInt(b -> b.key).toArray();
   }

   /**
    * Filter out disconnected hosts and hosts without the remediate privilege
    * so that they are not visible in the remediation wizard.
    *
    * @param hostsProps Map with all the hosts relevant to the
    * Remediation wizard with all of their properties passed at parameter
    * <code>HOST_INFO_PROPS</code>
    * @return List containing the hosts that are connected and authorized.
    */
   private List<ManagedObjectReference> filterDisconnectedAndNotAuthorizedHosts(final Map<Object, Map<String, Object>> hostsProps) {
      List<ManagedObjectReference> hostsValidToDisplay = new ArrayList<>();

      // Keys of the property map are host references, so each key is cast back to look up its
      // properties.
      for (Object key : hostsProps.keySet()) {
         ManagedObjectReference mor = (ManagedObjectReference) key;
         Map<String, Object> props = hostsProps.get(mor);
         HostSystem.ConnectionState connectionState =
               (HostSystem.ConnectionState) props.get(RUNTIME_CONNECTION_STATE);
         // grantedPrivileges comes back as a String array and is wrapped only so contains can test
         // for the remediate privilege.
         List<String> grantedPrivileges =
               Arrays.asList((String[]) props.get(GRANTED_PRIVILEGES));

         // A host must be connected and hold the remediate privilege; a connected host without the
         // privilege, or a privileged host in any other state, is left out.
         if (HostSystem.ConnectionState.connected.equals(connectionState) &&
             grantedPrivileges.contains(REMEDIATE_PRIVILEGE_ID)) {
            hostsValidToDisplay.add(mor);
         }
      }
      return hostsValidToDisplay;
   }

   /**
    * Create List of Host Remediation Models
    * from the passed data objects.
    *
    * @param hostsProps Map of data objects containing host related properties
    * @param hostsValidToDisplay List of hosts valid to display.
    * @param statusSummary Summary of entity compliance statuses
    * @return List<RemediationHostModel>
    */
   private List<RemediationHostModel>
      buildRemediationHostModels(final Map<Object, Map<String, Object>> hostsProps,
                                 final List<ManagedObjectReference> hostsValidToDisplay,
                                 final ComplianceStatusManager.EntityStatusSummary statusSummary) {

      List<RemediationHostModel> transformed = new ArrayList<>();
      // A host can appear in several status rows; added.add returns false on repeats, so each host
      // gets one model, in the order of its first row.
      Set<ManagedObjectReference> added = new HashSet<>();

      ComplianceStatusManager.EntityComplianceStatus [] statuses = statusSummary.getEntityStatus();
      for (ComplianceStatusManager.EntityComplianceStatus status : statuses) {
         // Rows for hosts that failed the connection or privilege filter are skipped here, even
         // though they were in the query.
         if ( hostsValidToDisplay.contains(status.entity) && added.add(status.entity) ) {
            // The property map for the host is looked up by the same reference used as the status
            // entity.
            transformed.add(parseResponse(hostsProps.get(status.entity), status));
         }
      }

      return transformed;
   }

   /**
    * Parse the retrieved properties for a given host and transform
    * them to a remediation host model.
    *
    * @param hostProps Relevant host properties
    * @param status EntityComplianceStatus
    * @return RemediationHostModel
    */
   private RemediationHostModel parseResponse(
      final Map<String, Object> hostProps,
      final ComplianceStatusManager.EntityComplianceStatus status) {
      RemediationHostModel model = new RemediationHostModel();
      model.hostName = (String) hostProps.get(HOST_NAME);
      model.hostVersion = (String) hostProps.get("config.product.version");
      // hostRef is the UI-facing uid of the entity, not the raw managed object reference.
      model.hostRef = objectReferenceHelper.getUid(status.entity);

      int patchesCount = 0;
      int stagedPatchesCount = 0;
      int extensionsCount = 0;
      int stagedExtensionsCount = 0;

      // Counts start at zero and stay zero when the status carries no update summaries.
      ComplianceStatusManager.UpdateStatusSummary [] updateStatusSummaries = status.getUpdateStatus();
      if (updateStatusSummaries != null && updateStatusSummaries.length > 0) {
         // Remove duplicates
         Set<ComplianceStatusManager.UpdateStatusSummary> updates =
               new HashSet<>(Arrays.asList(updateStatusSummaries));

         for(ComplianceStatusManager.UpdateStatusSummary summary : updates) {
            // A null count adds nothing; for two summaries with patch counts 3 and null,
            // patchesCount is 3.
            patchesCount +=
                  summary.getPatchCount() != null ? summary.getPatchCount() : 0;
            stagedPatchesCount +=
                  summary.getStagedPatchCount() != null ?
                  summary.getStagedPatchCount() : 0;
            extensionsCount +=
                  summary.getExtensionCount() != null ?
                  summary.getExtensionCount() : 0;
            stagedExtensionsCount +=
                  summary.getStagedExtensionCount() != null ?
                  summary.getStagedExtensionCount() : 0;
         }
      }

      model.patchesCount = patchesCount;
      model.stagedPatchesCount = stagedPatchesCount;
      model.extensionsCount = extensionsCount;
      model.stagedExtensionsCount = stagedExtensionsCount;

      // quickBootMode is left unset when the property is missing from the map, and is ON or OFF
      // from the Boolean value otherwise.
      if (hostProps.containsKey(QUICK_BOOT_SUPPORTED)) {
         Boolean quickBootSupported = (Boolean) hostProps.get(QUICK_BOOT_SUPPORTED);
         model.quickBootMode = quickBootSupported ? QuickBootMode.ON : QuickBootMode.OFF;
      }
      return model;
   }

   /**
    * Extract {@link UpdateManager.RemediationSpec} from remediation spec.
    */
   private UpdateManager.RemediationSpec extractUpdateSpec(final EntityRemediationSpec dto,
         VumCapability capability) throws UpdateManagerException {
      // Starts from an empty exclusion list, so no update in the selected baselines is excluded.
      UpdateManager.RemediationSpec spec = new UpdateManager.RemediationSpec();

      spec.excludedUpdateId = new int[0];

      HostUpgradeOptionManager.Options options =
            new HostUpgradeOptionManager.Options();
      // One host upgrade option set with third-party modules not ignored is always sent.
      options.ignore3rdPartyModules = false;

      // VM-related options are cleared, because this spec targets hosts only.
      spec.option = new VcIntegrityRemediateOption();
      spec.option.targetVm = false;
      spec.option.guestScheduler = null;
      spec.option.guestRollback = null;
      spec.option.entityToolsUpgradeOption = null;
      spec.option.toolsUpgradeOnPowerCycle = null;
      spec.option.hostUpgradeOptions =
            new HostUpgradeOptionManager.Options[] {options};

      // The health check flag is sent only to servers whose capability supports it, so older
      // servers never receive the field.
      if (capability.checkHostHealthAfterInstallationSupported) {
         spec.option.checkHostHealthAfterInstallation =
               dto.checkHostHealthAfterInstallation;
      }

      // The scheduler starts from stored remediation settings for the entity; request values below
      // override some of those defaults.
      spec.option.hostScheduler =
            buildDefaultHostSchedulerOptions(dto.entityId, capability);

      if (capability.quickBootRemediationOptionSupported) {
         // The request's quick boot choice replaces the stored default set while building the
         // scheduler; for stored false and requested true, enableLoadEsx ends as true.
         spec.option.hostScheduler.enableLoadEsx = dto.allowQuickBoot;
      }

      // Scheduling fields are filled only when a time is given, so a null scheduleAt means no
      // schedule fields are set.
      if (dto.scheduleAt != null) {
         spec.option.hostScheduler.scheduledTaskName = dto.scheduleTaskName;
         spec.option.hostScheduler.scheduledTaskDescription =
               dto.scheduleTaskDescription;
         spec.option.hostScheduler.updateHostTime =
               VumApiUtil.dateToCalendar(dto.scheduleAt);
      }
      return spec;
   }

   /**
    * Prepare default {@link HostRemediationScheduleOption} {@link VcIntegrityRemediateOption}
    * to initiate host remediation.
    *
    * @param contextObjectId id of the context object
    * @return {@link HostRemediationScheduleOption}
    */
   private HostRemediationScheduleOption buildDefaultHostSchedulerOptions(
      final String contextObjectId, VumCapability capability)
      throws UpdateManagerException {

      // Settings are read for the context object; every field below except the fixed flags comes
      // from them.
      RemediationSettingsModel defaults = settingsService.getRemediationSettings(contextObjectId);
      HostRemediationScheduleOption remediationOptions = new HostRemediationScheduleOption();
      remediationOptions.failureAction = defaults.failureAction;
      remediationOptions.preRemediationPowerAction = defaults.preRemediationPowerAction;
      remediationOptions.retryDelay = defaults.retryDelayInSec;
      remediationOptions.numberOfRetries = defaults.numberOfRetries;
      remediationOptions.allowStatelessRemediation = defaults.allowStatelessRemediation;
      remediationOptions.evacuateOfflineVMs = defaults.evacuateOfflineVMs;
      remediationOptions.maxHostsForParallelRemediationInCluster =
            defaults.maxHostsForParallelRemediationInCluster;
      // The stored quick boot default is applied only when the server supports the option,
      // matching the later override in extractUpdateSpec.
      if (capability.quickBootRemediationOptionSupported) {
         remediationOptions.enableLoadEsx = defaults.allowQuickBoot;
      }
      remediationOptions.disconnectRemovableDevices = defaults.disconnectRemovableDevices;

      // These four flags are fixed here and do not come from the stored settings, so requests
      // cannot change them.
      remediationOptions.disableDpm = true;
      remediationOptions.disableHac = true;
      remediationOptions.disableFt = true;
      remediationOptions.concurrentRemediationInCluster = false;

      return remediationOptions;
   }

   /**
    * Infers the {@link RemediationStatus} based on the result of pre-checks
    *
    */
   private RemediationStatus getRemediationStatus(
         UpdateManager.PrecheckResultsSummary precheckResultsSummary) {
      // Starts as UNKNOWN, which is returned only when both issue summaries are null.
      RemediationStatus result = RemediationStatus.UNKNOWN;

      UpdateManager.RemediateIssuesSummary blocking =
            precheckResultsSummary.blockingIssues;
      UpdateManager.RemediateIssuesSummary nonBlocking =
            precheckResultsSummary.nonBlockingIssues;

      // either blocking or non-blocking is not null (precheck has been executed)
      if (nonBlocking != null || blocking != null) {
         // if there are any non-blocking issues or no issues at all
         // then we should always allow remediation
         result = RemediationStatus.CAN_REMEDIATE;
      }

      // Remediation is blocked only if there are any
      // blocking (cluster- or vm-level) problems.
      if (blocking != null &&
          (blocking.noOfClusterIssues > 0 || blocking.noOfVMIssues > 0)) {
         result = RemediationStatus.CAN_NOT_REMEDIATE;
      }

      return result;
   }

   /**
    * For non-host entities, constructs an array of ManagedObjectReferences from
    * EntityStagingSpec.leafEntityIds, or null if no leaf entity ids are present.
    * For host entities returns null.
    *
    * @param contextObject - object reference of entity
    * @param spec - staging specification
    * @return array of ManagedObjectReferences
    */
   private ManagedObjectReference[] getLeafEntityRefs(ManagedObjectReference contextObject, EntityStagingSpec spec) {
      // Returns null for hosts or when no leaf ids are given; an empty leaf list gives an empty
      // array, not null.
      return ObjectReferenceHelper.isHost(contextObject) || spec.leafEntityIds == null ?
            null : spec.leafEntityIds.stream()
            .map(objectReferenceHelper::getReference)
            .toArray(ManagedObjectReference[]::new);
   }

   /**
    * Gets baseline ids used in the update specification - either patches and extensions for staging or
    * patches/extensions/firmware for remediation
    *
    * @param vumService entity's context
    * @param spec staging or remediation specification
    * @return array of baseline ids
    */
   private int[] getUpdateBaselineIds(VumService vumService, EntityRemediationSpec spec) {
      // Remediation filter: BOTH sends all ids without a server lookup, FIRMWARE keeps firmware
      // baselines only, and any other filter keeps all non-firmware baselines.
      BaselineManager baselineManager = vumService.getBaselineManager();
      // EntityRemediationSpec is passed where EntityStagingSpec is expected, so group expansion
      // works the same as for staging.
      int[] baselineIds = getBaselineIds(spec);
      if (spec.filter == EntityRemediationFilter.BOTH) {
         return baselineIds;
      }

      return filterByBaselineContent(baseline -> {
         BaselineContent content =  VumApiUtil.getBaselineContent(baseline);
         if (spec.filter == EntityRemediationFilter.FIRMWARE) {
            return content == BaselineContent.FIRMWARE;
         }

         return content != BaselineContent.FIRMWARE;
      }, baselineManager, baselineIds);
   }

   /**
    * Gets baseline ids used in the update specification to stage only patches (including extensions)
    * @param vumService - entity's context
    * @param spec - staging spec
    * @return array of baseline ids
    */
   private int[] getUpdateBaselineIds(VumService vumService, EntityStagingSpec spec) {
      // Staging keeps only patch and extension baselines, so firmware and other content are
      // dropped whatever the spec says.
      BaselineManager baselineManager = vumService.getBaselineManager();
      return filterByBaselineContent(baseline -> {
         BaselineContent content =  VumApiUtil.getBaselineContent(baseline);
         return content == BaselineContent.PATCH ||
               content == BaselineContent.EXTENSION;
      }, baselineManager, getBaselineIds(spec));
   }

   /**
    * Flattens baseline specs into ids: a group adds its member ids and any other spec adds its own
    * id. For [group {1, 2}, baseline 2, baseline 5] the result is {1, 2, 5} in set order, not
    * request order.
    */
   private int [] getBaselineIds(EntityStagingSpec spec) {
      HashSet<Integer> baselineIds = new HashSet<>();
      // With no baseline specs an empty array is returned, and the later filter then asks the
      // server for no baselines.
      if (spec.baselineSpecs == null) {
         return new int [0];
      }
      for (BaselineRemediationSpec baselineSpec: spec.baselineSpecs) {
         if (baselineSpec.content == BaselineContent.GROUP) {
            // A group with null member ids adds nothing, and the group id itself is never added.
            if (baselineSpec.baselineIds != null) {
               baselineIds.addAll(Ints.asList(baselineSpec.baselineIds));
            }
         } else {
            baselineIds.add(baselineSpec.id);
         }
      }

      return Ints.toArray(baselineIds);
   }

   /**
    * Determines whether the provided LocalizableMessage contains arguments necessary
    * for constructing Vsan Health Check Message.
    * Vsan Health Check error messages are told apart from host ESXi or vCenter server
    * error messages by whether the first argument is a Vsan Health Check Message Id
    * and thus could be used for retrieving its resource bundle message.
    *
    * @param message - a LocalizableMessage instance with the message
    * @return true, if the key of the first argument is a Vsan Health Check Message Id
    */
   static boolean isLocalizableVsanHealthCheckMessage(LocalizableMessage message) {
      // Only the first argument's key is inspected; a message without arguments is never treated
      // as a vSAN health check message.
      KeyAnyValue [] args = message.getArg();
      if (args == null || args.length == 0) {
         return false;
      }

      String firstKey = args[0].getKey();

      // a numeric key identifies a Vsan Health Check Message Id
      return firstKey != null && firstKey.matches("\\d+");
   }
}
