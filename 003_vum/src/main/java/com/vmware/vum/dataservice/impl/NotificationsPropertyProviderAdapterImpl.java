/*
 * Turns Update Manager notifications into data objects for a query data service, one provider
 * method per requested property. getNotifications converts every notification of a server into
 * NotificationInfoData and classifies its severity. getNotificationDetails adds the notification
 * text and whether email recipients are configured. getPatchRecallDetails assembles a recall
 * report. Every public method picks the server service from the server GUID in the incoming
 * reference. In the recall path the host patches are loaded once into an id map that the extract
 * helpers share, and the summary is derived last from fields the helpers have already filled.
 */
package com.vmware.vum.dataservice.impl;

import com.vmware.vim.binding.integrity.BaselineInfo;
import com.vmware.vim.binding.integrity.BaselineManager;
import com.vmware.vim.binding.integrity.NewUpdateConfigSpec;
import com.vmware.vim.binding.integrity.NotificationInfo;
import com.vmware.vim.binding.integrity.PatchRecallDetailInfo;
import com.vmware.vim.binding.integrity.RecallFixDetail;
import com.vmware.vim.binding.integrity.SoftwareUpdateInfo;
import com.vmware.vim.binding.integrity.UpdateManager;
import com.vmware.vim.binding.integrity.VcIntegrity;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.common.NameValuePair;
import com.vmware.vise.data.query.type;
import com.vmware.vise.data.query.util.QueryExecutor;
import com.vmware.vise.util.ArrayUtil;
import com.vmware.vise.util.StringUtil;
import com.vmware.vum.Utils;
import com.vmware.vum.VumRefUtil;
import com.vmware.vum.client.adapters.updatemanager.EnumDescriptionProvider;
import com.vmware.vum.client.adapters.updatemanager.UpdateManagerService;
import com.vmware.vum.client.adapters.updatemanager.UpdateManagerServiceProvider;
import com.vmware.vum.model.notifiations.NotificationInfoAdditionalData;
import com.vmware.vum.model.notifiations.NotificationInfoData;
import com.vmware.vum.model.notifiations.PatchRecallDetailsData;
import com.vmware.vum.model.patches.SoftwareUpdateInfoData;
import com.vmware.vum.util.PatchesUtil;
import com.vmware.vum.util.VumUtil;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.ArrayUtils;

public class NotificationsPropertyProviderAdapterImpl extends
   BasePropertyProviderAdapterImpl {

   /**
    * Severity strings written into NotificationInfoData.severity; convertToNotificationInfoData
    * maps Critical to alert, Important to warning and everything else to info.
    */
   private static final String INFO_NOTIFICATION_TYPE = "info"; //$NON-NLS-1$
   private static final String WARNING_NOTIFICATION_TYPE = "warning"; //$NON-NLS-1$
   private static final String ALERT_NOTIFICATION_TYPE = "alert"; //$NON-NLS-1$
   /**
    * Shared zero-length results returned in place of null, so callers can always iterate; being
    * empty, they cannot be altered by a caller.
    */
   private static final NotificationInfo[] EMPTY_NOTIFICATION_INFO_ARRAY =
                                                new NotificationInfo[0];
   private static final SoftwareUpdateInfoData[] EMPTY_PATCH_DATA_ARRAY =
                                                new SoftwareUpdateInfoData[0];
   /**
    * Used only by extractAffectedHosts to resolve host references into names and icons.
    */
   private QueryExecutor _queryExecutor;

   public NotificationsPropertyProviderAdapterImpl(
      UpdateManagerServiceProvider updateManagerServiceProvider,
      QueryExecutor queryExecutor) {
      super(updateManagerServiceProvider);
      _queryExecutor = queryExecutor;
   }

   /**
    * Produces one output element per notification, in the order the server returned them, or an
    * empty array when the server reports none.
    */
   @type("vum:VcIntegrity")
   public NotificationInfoData[] getNotifications(URI vumRef) throws URISyntaxException,
         Exception {
      // The server GUID inside the reference selects which Update Manager service all later calls
      // go to.
      String serverGuid = VumRefUtil.getServerGuid(vumRef);
      UpdateManagerService vumService =
               getUpdateManagerServiceProvider().getService(serverGuid);

      NotificationInfo[] notifications = retrieveAllNotifications(vumService);
      // Fetched once and reused for every converted notification.
      EnumDescriptionProvider enumDescProvider = vumService.getEnumDescriptionProvider();
      NotificationInfoData[] resultData = new NotificationInfoData[notifications.length];
      for (int i = 0; i < notifications.length; i++) {
         NotificationInfoData notificationData =
                  convertToNotificationInfoData(notifications[i], enumDescProvider);
         resultData[i] = notificationData;
      }
      return resultData;
   }

   @type("vum:Notification")
   public NotificationInfoAdditionalData getNotificationDetails(URI notificationRef)
            throws Exception {
      NotificationInfoAdditionalData result = new NotificationInfoAdditionalData();

      String serverGuid = VumRefUtil.getServerGuid(notificationRef);
      UpdateManagerService vumService =
               getUpdateManagerServiceProvider().getService(serverGuid);
      // retrieveNotificationContent resolves the service again on its own from the same reference,
      // so it does not depend on vumService above.
      result.notificationContent = retrieveNotificationContent(notificationRef);
      NewUpdateConfigSpec notificationConfig = retrieveNotificationConfig(vumService);
      String emalsList = notificationConfig.getEmailNotificationList();
      // A null or empty recipient list both count as having no email subscriptions.
      result.hasEmailSubscriptions = !StringUtil.isNullOrEmpty(emalsList);
      return result;
   }

   @type("vum:Notification")
   public PatchRecallDetailsData getPatchRecallDetails(URI notificationRef)
            throws Exception {
      PatchRecallDetailsData result = new PatchRecallDetailsData();
      // Content is filled first, so even when no recall detail exists the returned object still
      // carries the notification text.
      result.recallContent = retrieveNotificationContent(notificationRef);

      String serverGuid = VumRefUtil.getServerGuid(notificationRef);
      UpdateManagerService vumService =
               getUpdateManagerServiceProvider().getService(serverGuid);
      UpdateManager updateManager = vumService.getUpdateManager();

      // The reference value must be a decimal integer id; any other text makes parseInt throw
      // NumberFormatException.
      int notificationId = Integer.parseInt(VumRefUtil.getValue(notificationRef));
      PatchRecallDetailInfo recallInfo =
               updateManager.getPatchRecallDetailInfo(notificationId);
      // With no recall detail, the patch, baseline, host and summary fields are left unset on the
      // result.
      if (recallInfo == null) {
         return result;
      }

      // Host patches are indexed by key once and shared by the recalled-patch and fix-patch
      // extraction; if two patches had the same key, the later one would replace the earlier.
      SoftwareUpdateInfo[] hostPatches = updateManager.getHostUpdate();
      Map<Integer, SoftwareUpdateInfo> patchesById =
               new HashMap<Integer, SoftwareUpdateInfo>();
      for (SoftwareUpdateInfo patch : ArrayUtil.toSafe(hostPatches,
               SoftwareUpdateInfo.class)) {
         patchesById.put(patch.getKey(), patch);
      }
      Map<String, String> vumBundleTypesMap =
               PatchesUtil.getVumBundleTypesMap(updateManager
                        .getUpdateBundleTypes());
      // Reused for every patch converted by both extract helpers.
      EnumDescriptionProvider enumDescProvider = vumService.getEnumDescriptionProvider();

      result.recalledPatches =
               extractRecalledPatches(recallInfo, patchesById, vumBundleTypesMap,
                        enumDescProvider);
      result.affectedBaselines = extractAffectedBaselines(recallInfo, vumService);
      result.affectedHosts = extractAffectedHosts(recallInfo);
      result.fixPatches =
               extractRecallFixPatches(recallInfo, patchesById, vumBundleTypesMap,
                        enumDescProvider);

      // Must run after fixPatches and affectedHosts are assigned, because the summary is chosen
      // from exactly those two fields.
      result.resolutionSummary = extractResolutionSummary(result);
      // The one case extractResolutionSummary leaves without a summary, where fixes exist and
      // hosts are still affected, gets an alert text instead.
      if (!ArrayUtil.isNullOrEmpty(result.fixPatches)
               && !ArrayUtil.isNullOrEmpty(result.affectedHosts)) {
         result.resolutionAlert =
                  VumUtil.getLocalizedString("patchRecallDetails.affectedHostsPresent"); //$NON-NLS-1$
      }
      return result;
   }

   /**
    * Scans all notifications linearly and returns the content of the first one whose key matches
    * the id; an unmatched id yields an empty string.
    */
   @SuppressWarnings("boxing")
   private String retrieveNotificationContent(URI notificationRef) throws Exception {
      String serverGuid = VumRefUtil.getServerGuid(notificationRef);
      UpdateManagerService vumService =
               getUpdateManagerServiceProvider().getService(serverGuid);
      NotificationInfo[] notifications = retrieveAllNotifications(vumService);
      int notificationId = Integer.parseInt(VumRefUtil.getValue(notificationRef));
      for (NotificationInfo notification : notifications) {
         if (notification.getKey() == notificationId) {
            return notification.getNotificationContent();
         }
      }
      return "";
   }

   /**
    * Builds the recalled-patch list in three passes with falling priority: ids named in
    * resolutions are labelled fixed, bare recalled ids are labelled recalled, and ids found only
    * in affected baseline groups are labelled unknown. visitedPatches makes each id appear once,
    * under the label of the first pass that saw it. For example, if id 7 is both a resolution's
    * recall id and in getRecalledIDs, it is listed once, as fixed.
    */
   private SoftwareUpdateInfoData[] extractRecalledPatches(
      PatchRecallDetailInfo recallInfo,
      Map<Integer, SoftwareUpdateInfo> existingPatchesById,
      Map<String, String> vumBundleTypesMap,
      EnumDescriptionProvider enumDescProvider) throws Exception {
      List<SoftwareUpdateInfoData> resultList = new ArrayList<SoftwareUpdateInfoData>();
      List<Integer> visitedPatches = new ArrayList<Integer>();
      // Each resolution's getRecallID is the recalled patch that the resolution fixes, which is
      // why it takes the fixed label.
      RecallFixDetail[] recallFixes = recallInfo.getResolutions();
      for (RecallFixDetail recallFix : ArrayUtil.toSafe(recallFixes,
               RecallFixDetail.class)) {
         Integer patchId = recallFix.getRecallID();
         if (!visitedPatches.contains(patchId)) {
            visitedPatches.add(patchId);
            // Ids with no matching host patch still count as visited, but addRecalledPatchData
            // adds nothing for them.
            addRecalledPatchData(existingPatchesById.get(patchId),
                     vumBundleTypesMap, enumDescProvider,
                     VumUtil.getLocalizedString("patch.status.fixed"),//$NON-NLS-1$
                     resultList);
         }
      }
      
      // Recalled ids arrive as primitive ints and are boxed, so they compare by value with the
      // Integer ids already in visitedPatches.
      Integer[] recalledIds = ArrayUtils.toObject(recallInfo.getRecalledIDs());
      for (Integer patchId : ArrayUtil.toSafe(recalledIds, Integer.class)) {
         if (!visitedPatches.contains(patchId)) {
            visitedPatches.add(patchId);
            addRecalledPatchData(existingPatchesById.get(patchId),
                     vumBundleTypesMap, enumDescProvider,
                     VumUtil.getLocalizedString("patch.status.recalled"), //$NON-NLS-1$
                     resultList);
         }
      }
      
      BaselineManager.UpdateBaselinesGroup[] baselines =
               recallInfo.getAffectedBaselines();
      for (BaselineManager.UpdateBaselinesGroup bGroup : ArrayUtil.toSafe(baselines,
               BaselineManager.UpdateBaselinesGroup.class)) {
         // Each baseline group names one update; only updates not seen in the earlier two passes
         // reach this point.
         Integer patchId = bGroup.getUpdate();
         if (!visitedPatches.contains(patchId)) {
            visitedPatches.add(patchId);
            addRecalledPatchData(
                     existingPatchesById.get(patchId),
                     vumBundleTypesMap,
                     enumDescProvider,
                     VumUtil.getLocalizedString("patch.status.unknown"), //$NON-NLS-1$
                     resultList);
         }
      }

      return resultList.toArray(
               new SoftwareUpdateInfoData[resultList.size()]);
   }

   /**
    * Collects the union of baseline ids across all affected groups, fetches those baselines in one
    * call and returns their names; any empty stage returns an empty array.
    */
   private String[] extractAffectedBaselines(PatchRecallDetailInfo recallInfo,
            UpdateManagerService vumService) throws Exception {
      BaselineManager.UpdateBaselinesGroup[] affectedGroups =
               recallInfo.getAffectedBaselines();
      if (ArrayUtil.isNullOrEmpty(affectedGroups)) {
         return ArrayUtils.EMPTY_STRING_ARRAY;
      }

      // A set, so a baseline listed by several groups is requested only once; for example, groups
      // with baselines {1,2} and {2,3} yield ids {1,2,3}.
      Set<Integer> affectedBaselines = new HashSet<Integer>();
      for (BaselineManager.UpdateBaselinesGroup bGroup : affectedGroups) {
         int[] baselineIds = bGroup.getBaseline();
         if (!Utils.isNullOrEmpty(baselineIds)) {
            affectedBaselines.addAll(Utils.intArrayToIntegerArrayList(baselineIds));
         }
      }
      if (affectedBaselines.isEmpty()) {
         return ArrayUtils.EMPTY_STRING_ARRAY;
      }

      BaselineManager baselineManager = vumService.getBaselineManager();
      // The HashSet gives no ordering, so the order of names follows the array the baseline
      // manager returns, and its length sets the result length.
      BaselineInfo[] existingBaselines =
               baselineManager.get(Utils.toIntArray(affectedBaselines));
      String[] result = new String[existingBaselines.length];
      for (int i = 0; i < existingBaselines.length; i++) {
         result[i] = existingBaselines[i].getSpec().getName();
      }
      return result;
   }

   /**
    * Resolves affected host references into name and icon pairs through the query executor; no
    * hosts gives an empty array without querying.
    */
   private NameValuePair[] extractAffectedHosts(PatchRecallDetailInfo recallInfo)
            throws Exception {
      ManagedObjectReference[] hostEntities = recallInfo.getAffectedHosts();
      if (ArrayUtil.isNullOrEmpty(hostEntities)) {
         return new NameValuePair[0];
      }
      Map<ManagedObjectReference, NameValuePair> propsByHostRef =
               Utils.getNameAndIconByEntityRefMap(_queryExecutor, hostEntities);
      // The map is keyed by host reference, so result order is the map's iteration order, not the
      // order of the references.
      return ArrayUtil.toArray(propsByHostRef.values(), NameValuePair.class);
   }

   /**
    * Gathers the union of all resolution patch ids and converts those present among the host
    * patches into data objects; no resolutions or no ids gives the shared empty array.
    */
   private SoftwareUpdateInfoData[] extractRecallFixPatches(
      PatchRecallDetailInfo recallInfo,
      Map<Integer, SoftwareUpdateInfo> existingPatchesById,
      Map<String, String> vumBundleTypesMap,
      EnumDescriptionProvider enumDescProvider) throws Exception {
      RecallFixDetail[] recallFixes = recallInfo.getResolutions();
      if (ArrayUtil.isNullOrEmpty(recallFixes)) {
         return EMPTY_PATCH_DATA_ARRAY;
      }

      // A set, so a fix patch named by several resolutions is converted only once.
      Set<Integer> fixPatchIds = new HashSet<Integer>();
      for (RecallFixDetail recallFix : recallFixes) {
         int[] patchIds = recallFix.getRecallResolutions();
         if (!Utils.isNullOrEmpty(patchIds)) {
            fixPatchIds.addAll(Utils.intArrayToIntegerArrayList(patchIds));
         }
      }
      if (fixPatchIds.isEmpty()) {
         return EMPTY_PATCH_DATA_ARRAY;
      }

      SoftwareUpdateInfoData[] result =
               new SoftwareUpdateInfoData[fixPatchIds.size()];
      int i = 0;
      // Ids that have no entry in the host patch map are skipped, and the index advances only for
      // converted patches.
      for (Integer patchId : fixPatchIds) {
         SoftwareUpdateInfo patch = existingPatchesById.get(patchId);
         if (patch != null) {
            result[i++] =
                     PatchesUtil.buildSoftwareUpdateInfoData(patch,
                              vumBundleTypesMap, enumDescProvider);
         }
      }
      return Arrays.copyOf(result, i);
   }

   /**
    * Picks a summary from whether fixes and affected hosts exist: neither gives noActionRequired,
    * hosts without fixes gives fixNotPresent, fixes without hosts gives noAffectedHostsPresent,
    * and both gives null so the caller can set an alert instead.
    */
   private static String extractResolutionSummary(PatchRecallDetailsData recallData) {
      String summaryLocalizationKey = null;
      if (ArrayUtil.isNullOrEmpty(recallData.fixPatches)) {
         summaryLocalizationKey = ArrayUtil.isNullOrEmpty(recallData.affectedHosts)
               ? "patchRecallDetails.noActionRequired" : "patchRecallDetails.fixNotPresent"; //$NON-NLS-1$
      } else if(ArrayUtil.isNullOrEmpty(recallData.affectedHosts)) {
         summaryLocalizationKey = "patchRecallDetails.noAffectedHostsPresent"; //$NON-NLS-1$
      }
      // A null key stays null rather than being passed to localization.
      return summaryLocalizationKey != null ? VumUtil
               .getLocalizedString(summaryLocalizationKey) : null;
   }

   /**
    * Normalizes a null reply from the server to the shared empty array, so both callers can loop
    * without a null check.
    */
   private static NotificationInfo[] retrieveAllNotifications(
      UpdateManagerService vumService) throws Exception {
      UpdateManager updateManager = vumService.getUpdateManager();
      NotificationInfo[] notifications = updateManager.getNotification();
      return notifications != null ? notifications : EMPTY_NOTIFICATION_INFO_ARRAY;
   }

   private static NewUpdateConfigSpec retrieveNotificationConfig(
      UpdateManagerService vumService) throws Exception {
      VcIntegrity vcIntegrity = vumService.getVcIntegrity();
      return vcIntegrity.getNewNotificationConfig();
   }

   /**
    * Copies the notification fields and derives severity, label and alarm flag. Severity matching
    * ignores case, and a null severity matches neither name, so it falls to info. isAlarm is true
    * only for alert and warning, and the Info category check afterwards clears it; for example,
    * severity "critical" with category "info" gives severity alert but isAlarm false.
    */
   private static NotificationInfoData convertToNotificationInfoData(
      NotificationInfo notification, EnumDescriptionProvider enumDescProvider) {

      NotificationInfoData result = new NotificationInfoData();
      result.key = notification.getKey();
      if (SoftwareUpdateInfo.ImpactLevel.Critical.name().equalsIgnoreCase(notification.severity)){
         result.severity = ALERT_NOTIFICATION_TYPE;
         result.severityLabel = VumUtil.getLocalizedString("notifications.alertType"); //$NON-NLS-1$
         result.isAlarm = true;
      } else if (SoftwareUpdateInfo.ImpactLevel.Important.name().equalsIgnoreCase(notification.severity)){
         result.severity = WARNING_NOTIFICATION_TYPE;
         result.severityLabel = VumUtil.getLocalizedString("notifications.warningType"); //$NON-NLS-1$
         result.isAlarm = true;
      } else {
         result.severity = INFO_NOTIFICATION_TYPE;
         result.severityLabel = VumUtil.getLocalizedString("notifications.infoType"); //$NON-NLS-1$
         result.isAlarm = false;
      }
      // Applied after the severity branch so it overrides the alarm flag that branch set, while
      // severity and label stay unchanged.
      if (SoftwareUpdateInfo.HostUpdateCategory.Info.toString().equalsIgnoreCase(notification.getHostUpdateCategory())){
         result.isAlarm = false;
      }
      result.title = notification.getTitle();

      // Stores the described category from the provider, not the raw category string.
      result.hostUpdateCategory =
               enumDescProvider.getHostUpdateCategory(notification.getHostUpdateCategory());
      result.releaseDate = notification.getReleaseDate();
      result.vendor = notification.getVendor();
      result.idByVendor = notification.getIdByVendor();
      result.platformInfo = PatchesUtil.getPatchPlatformInfos(notification.getOs());
      return result;
   }

   /**
    * Converts one host patch and appends it with the given status label; a null patch, meaning the
    * id had no host patch, is skipped silently.
    */
   private static void addRecalledPatchData(SoftwareUpdateInfo patch,
            Map<String, String> vumBundleTypesMap,
            EnumDescriptionProvider enumDescProvider, String statusLabel,
            List<SoftwareUpdateInfoData> patchesList) {
      if (patch == null) {
         return;
      }

      SoftwareUpdateInfoData patchData =
               PatchesUtil.buildSoftwareUpdateInfoData(patch, vumBundleTypesMap,
                        enumDescProvider);
      // Set after building, so this label is the one the caller sees, not any label the builder
      // may have set.
      patchData.statusLabel = statusLabel;
      patchesList.add(patchData);
   }
}
