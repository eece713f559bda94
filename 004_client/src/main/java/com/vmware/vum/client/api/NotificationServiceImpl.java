/*
 * Reads notifications from the update manager service chosen by node id, turns them into
 * notification models, and builds the detail view of one patch recall notification. For the
 * details, the raw info is first reduced to sets of patch, fix and baseline ids plus a status per
 * recalled patch. Each kind is then fetched in one batch call and mapped to client models. The
 * service can also start a notification check task and hand it to the async monitor. Every public
 * method resolves its VumService from the node id first, and the fields are set only in the
 * constructor.
 */
package com.vmware.vum.client.api;

import com.google.common.primitives.Ints;
import com.vmware.vim.binding.integrity.BaselineInfo;
import com.vmware.vim.binding.integrity.BaselineManager;
import com.vmware.vim.binding.integrity.BaselineManager.UpdateBaselinesGroup;
import com.vmware.vim.binding.integrity.NotificationInfo;
import com.vmware.vim.binding.integrity.PatchRecallDetailInfo;
import com.vmware.vim.binding.integrity.RecallFixDetail;
import com.vmware.vim.binding.integrity.SoftwareUpdate;
import com.vmware.vim.binding.integrity.VUMTaskManager;
import com.vmware.vim.binding.integrity.fault.MetadataDownloadFailure;
import com.vmware.vim.binding.integrity.fault.NoSignatureSiteConnection;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.query.ObjectReferenceService;
import com.vmware.vum.client.OperationResult;
import com.vmware.vum.client.api.notifications.NotificationModelBuilder;
import com.vmware.vum.client.baselines.dto.BaselineModel;
import com.vmware.vum.client.dataservice.QueryUtil;
import com.vmware.vum.client.exceptions.UpdateManagerException;
import com.vmware.vum.client.notifications.NotificationService;
import com.vmware.vum.client.notifications.dto.NotificationDetailsModel;
import com.vmware.vum.client.notifications.dto.NotificationHostModel;
import com.vmware.vum.client.notifications.dto.NotificationModel;
import com.vmware.vum.client.notifications.dto.PatchRecallStatus;
import com.vmware.vum.client.notifications.dto.RecalledPatchModel;
import com.vmware.vum.client.patches.dto.PatchModel;
import com.vmware.vum.client.remoting.VumService;
import com.vmware.vum.client.remoting.VumServiceProvider;
import com.vmware.vum.client.util.ObjectReferenceHelper;
import com.vmware.vum.client.util.VumApiUtil;
import com.vmware.vum.client.websocket.AsyncTaskMonitor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Notification service is used to present different type of notifications that has been received
 * from VUM.
 */
public class NotificationServiceImpl implements NotificationService {
   private static final Log LOGGER = LogFactory.getLog(NotificationServiceImpl.class);
   private static final String NAME_PROPERTY = "name";
   /**
    * The version key is repeated as a literal when host properties are read back, so both places
    * must use the same string.
    */
   private static final String[] HOST_PROPERTIES = { NAME_PROPERTY, "config.product.version" };

   private final VumServiceProvider vumServiceProvider;
   private final ObjectReferenceHelper objectReferenceHelper;
   private final AsyncTaskMonitor asyncTaskMonitor;

   public NotificationServiceImpl(VumServiceProvider vumServiceProvider,
                                  ObjectReferenceService objectReferenceService,
                                  AsyncTaskMonitor asyncTaskMonitor) {
      this.vumServiceProvider = vumServiceProvider;
      // The helper wraps the reference service and later turns each affected host reference into
      // the uid stored on its model.
      this.objectReferenceHelper = new ObjectReferenceHelper(objectReferenceService);
      this.asyncTaskMonitor = asyncTaskMonitor;
   }

   /**
    * Returns an empty list, never null, when the update manager reports no notifications.
    */
   public List<NotificationModel> getNotifications(String nodeId) throws UpdateManagerException {
      List<NotificationModel> result = new ArrayList<NotificationModel>();
      final VumService vumService = vumServiceProvider.getService(nodeId);
      NotificationInfo[] notificationInfos = vumService.getUpdateManager().getNotification();
      if (notificationInfos == null || notificationInfos.length < 1) {
         return result;
      }
      NotificationModelBuilder notificationBuilder = new NotificationModelBuilder();
      // One builder is reused for all entries, with setInfo called before each build.
      for (NotificationInfo notificationInfo : notificationInfos) {
         result.add(notificationBuilder.setInfo(notificationInfo).build());
      }
      return result;
   }

   public NotificationDetailsModel getNotificationDetails(String nodeId, int notificationId)
         throws UpdateManagerException {
      // When no detail info exists for the id, this model is returned with its list fields
      // untouched.
      NotificationDetailsModel result = new NotificationDetailsModel();
      final VumService vumService = vumServiceProvider.getService(nodeId);
      PatchRecallDetailInfo detailInfo =
            vumService.getUpdateManager().getPatchRecallDetailInfo(notificationId);
      if (detailInfo == null) {
         return result;
      }

      // The three passes below run in a fixed order, and that order sets each patch's final
      // status: RECALLED first, then FIXED overwrites it, then UNKNOWN only for ids still absent.
      // For example, id 7 listed in recalledIDs and as the recallID of a fix ends as FIXED. Id 9
      // that appears only as a group's update ends as UNKNOWN.
      Map<Integer, PatchRecallStatus> recalledPatchesMap = new HashMap<Integer,
            PatchRecallStatus>();
      Set<Integer> affectedBaselineIds = new HashSet<Integer>();
      // A set removes fix ids that several resolutions share, so each fix patch is fetched once.
      Set<Integer> recallFixIds = new HashSet<Integer>();
      RecallFixDetail[] recallFixes = detailInfo.resolutions;

      int[] recalledIds = detailInfo.recalledIDs;
      if (recalledIds != null && recalledIds.length > 0) {
         for (int id : recalledIds) {
            recalledPatchesMap.put(id, PatchRecallStatus.RECALLED);
         }
      }

      if (recallFixes != null && recallFixes.length > 0) {
         for (RecallFixDetail fixDetail : recallFixes) {
            recalledPatchesMap.put(fixDetail.recallID, PatchRecallStatus.FIXED);
            // Ints.asList wraps the int array so its values can be added to the boxed set.
            recallFixIds.addAll(Ints.asList(fixDetail.recallResolutions));
         }
      }

      UpdateBaselinesGroup[] baselinesGroups = detailInfo.affectedBaselines;
      if (baselinesGroups != null && baselinesGroups.length > 0) {
         for (UpdateBaselinesGroup baselinesGroup : baselinesGroups) {
            // Baseline ids from all groups are merged. Duplicates across groups collapse in the
            // set.
            affectedBaselineIds.addAll(Ints.asList(baselinesGroup.baseline));
            // This check keeps a RECALLED or FIXED status already set from being downgraded to
            // UNKNOWN.
            if (!recalledPatchesMap.containsKey(baselinesGroup.update)) {
               recalledPatchesMap.put(baselinesGroup.update, PatchRecallStatus.UNKNOWN);
            }
         }
      }

      // Each helper returns an empty list without a remote call when it has nothing to look up.
      result.recalledPatches = retrieveRecalledPatchesDetails(vumService, recalledPatchesMap);
      result.fixPatches = retrieveFixPatchesDetails(vumService, recallFixIds);
      result.affectedBaselines = retrieveBaselineDetails(vumService, affectedBaselineIds);
      result.affectedHosts = retrieveHostDetails(objectReferenceHelper, detailInfo.affectedHosts);
      return result;
   }

   /**
    * Fetches all recalled patches in one call, using the map's keys as the id array. Each returned
    * update is matched back to its status through info.key.
    */
   private static List<RecalledPatchModel>
         retrieveRecalledPatchesDetails(VumService vumService,
                                        Map<Integer, PatchRecallStatus> patchesMap) {
      if (patchesMap.isEmpty()) {
         return Collections.emptyList();
      }
      List<RecalledPatchModel> result = new ArrayList<RecalledPatchModel>();
      SoftwareUpdate[] updates =
            vumService.getUpdateManager().getSoftwareUpdate(Ints.toArray(patchesMap.keySet()));
      for (SoftwareUpdate patch : updates) {
         RecalledPatchModel model = new RecalledPatchModel();
         VumApiUtil.copyValues(patch.info, model);
         // The status is assigned after copyValues, and a key not in the map gives a null status.
         model.recallStatus = patchesMap.get(patch.info.key);
         result.add(model);
      }
      return result;
   }

   /**
    * Fetches the fix patches in one batch call and converts each to a plain patch model, without
    * any recall status.
    */
   private static List<PatchModel> retrieveFixPatchesDetails(VumService vumService,
                                                             Collection<Integer> patchIds) {
      if (patchIds.isEmpty()) {
         return Collections.emptyList();
      }
      List<PatchModel> result = new ArrayList<PatchModel>();
      SoftwareUpdate[] updates =
            vumService.getUpdateManager().getSoftwareUpdate(Ints.toArray(patchIds));
      for (SoftwareUpdate patch : updates) {
         result.add(VumApiUtil.createPatchModel(patch.info));
      }
      return result;
   }

   /**
    * Loads all affected baselines in one BaselineManager call. It maps key, spec name, derived
    * content and type onto each model.
    */
   private static List<BaselineModel> retrieveBaselineDetails(VumService vumService,
                                                              Collection<Integer> baselineIds) {
      if ((baselineIds == null) || baselineIds.isEmpty()) {
         return Collections.emptyList();
      }

      List<BaselineModel> result = new ArrayList<BaselineModel>();
      BaselineManager baselineManager = vumService.getBaselineManager();
      BaselineInfo[] baselineInfos = baselineManager.get(Ints.toArray(baselineIds));

      for (BaselineInfo baselineInfo : baselineInfos) {
         BaselineModel model = new BaselineModel();
         model.id = baselineInfo.key;
         model.name = baselineInfo.spec.name;
         model.content = VumApiUtil.getBaselineContent(baselineInfo);
         model.type = VumApiUtil.getBaselineType(baselineInfo);
         // lastModified keeps its default when the baseline has no update time.
         if (baselineInfo.lastUpdateTime != null) {
            model.lastModified = baselineInfo.lastUpdateTime.getTime();
         }
         result.add(model);
      }
      return result;
   }

   /**
    * Queries name and product version for all affected hosts at once. The result follows the
    * iteration order of the returned map, not the input array. Any exception raised here is logged
    * and rethrown wrapped in UpdateManagerException.
    */
   private static List<NotificationHostModel> retrieveHostDetails(ObjectReferenceHelper
                                                             objectReferenceHelper,
                                                                  ManagedObjectReference[]
                                                               hostReferences)
         throws UpdateManagerException {
      if ((hostReferences == null) || (hostReferences.length == 0)) {
         return Collections.emptyList();
      }

      List<NotificationHostModel> result = new ArrayList<NotificationHostModel>();
      try {
         Map<Object, Map<String, Object>> hostsPropsMap =
               QueryUtil.getProperties(hostReferences, HOST_PROPERTIES).getMap();
         for (Object hostReference : hostsPropsMap.keySet()) {
            Map<String, Object> hostProps = hostsPropsMap.get(hostReference);
            NotificationHostModel model = new NotificationHostModel();
            // Map keys are cast back to ManagedObjectReference to derive the host uid, so the
            // query must key its map by the references passed in.
            model.hostId = objectReferenceHelper.getUid((ManagedObjectReference) hostReference);
            model.name = (String) hostProps.get(NAME_PROPERTY);
            model.version = (String) hostProps.get("config.product.version");
            result.add(model);
         }
      } catch (Exception e) {
         LOGGER.error("Error retrieving the names of affected hosts", e);
         throw new UpdateManagerException(e);
      }
      return result;
   }

   /**
    * Starts a notification check on the update manager with a null argument and registers the
    * returned task with the async monitor. Success is set only if that monitor call returns
    * without throwing.
    */
   public OperationResult checkNotifications(String nodeId) throws UpdateManagerException {
      OperationResult result = new OperationResult();
      VumService vumService = vumServiceProvider.getService(nodeId);

      try {
         ManagedObjectReference taskRef = vumService.getUpdateManager().checkNotifications(null);
         VUMTaskManager taskManager = vumService.getVumTaskManager();
         asyncTaskMonitor.monitorTaskForCompletion(taskRef, taskManager);
         result.setSuccess(true);
      } catch (NoSignatureSiteConnection | MetadataDownloadFailure e) {
         result.setSuccess(false);
         result.setErrorMessage(e.getLocalizedMessage());
         LOGGER.error("Error while checking for notifications", e);
      }
      return result;
   }
}
