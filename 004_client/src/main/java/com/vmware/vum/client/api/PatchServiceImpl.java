/*
 * Serves patch and extension data from an Update Manager server to the client, and edits which
 * update baselines include a given update. Each public method first resolves a VumService, from a
 * node id or, in getSpecificHostUpdates, from a host reference built from a URI. It then calls
 * that service's UpdateManager or BaselineManager and converts the returned SoftwareUpdateInfo or
 * BaselineInfo objects into client models through VumApiUtil. Baseline edits go through
 * modifyBaselineAssignments, which adds before it removes and writes each changed baseline back
 * with BaselineManager.set. No state is kept between calls beyond the three collaborators set in
 * the constructor.
 */
package com.vmware.vum.client.api;

import com.google.common.primitives.Ints;
import com.vmware.vim.binding.integrity.BaselineAttribute;
import com.vmware.vim.binding.integrity.BaselineInfo;
import com.vmware.vim.binding.integrity.BaselineManager;
import com.vmware.vim.binding.integrity.BaselineSoftwareUpdates;
import com.vmware.vim.binding.integrity.PlatformInfo;
import com.vmware.vim.binding.integrity.SoftwareUpdate;
import com.vmware.vim.binding.integrity.SoftwareUpdateInfo;
import com.vmware.vim.binding.integrity.UpdateBaselineInfo;
import com.vmware.vim.binding.integrity.UpdateBaselineSpec;
import com.vmware.vim.binding.integrity.UpdateManager;
import com.vmware.vim.binding.integrity.VUMTaskManager;
import com.vmware.vim.binding.integrity.fault.ConflictedBaselines;
import com.vmware.vim.binding.integrity.fault.InvalidObjectName;
import com.vmware.vim.binding.integrity.fault.MetadataDownloadFailure;
import com.vmware.vim.binding.integrity.fault.NoSignatureSiteConnection;
import com.vmware.vim.binding.integrity.fault.ReadOnlyObject;
import com.vmware.vim.binding.integrity.fault.TooManyUpdatesFault;
import com.vmware.vim.binding.vim.fault.AlreadyExists;
import com.vmware.vim.binding.vim.fault.ConcurrentAccess;
import com.vmware.vim.binding.vim.fault.NotFound;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fault.InvalidArgument;
import com.vmware.vise.data.query.ObjectReferenceService;
import com.vmware.vum.client.OperationResult;
import com.vmware.vum.client.api.updates.PatchBundleType;
import com.vmware.vum.client.api.updates.SearchSpecBuilder;
import com.vmware.vum.client.baselines.SoftwareUpdateModel;
import com.vmware.vum.client.baselines.dto.BaselineAssignmentModel;
import com.vmware.vum.client.baselines.dto.BaselineAssignmentSpec;
import com.vmware.vum.client.exceptions.UpdateManagerException;
import com.vmware.vum.client.patches.PatchService;
import com.vmware.vum.client.patches.dto.PatchDetailsModel;
import com.vmware.vum.client.patches.dto.PatchModel;
import com.vmware.vum.client.patches.dto.PatchSearchCriteriaDefinitions;
import com.vmware.vum.client.patches.dto.PatchSearchCriteriaSpec;
import com.vmware.vum.client.remoting.VumService;
import com.vmware.vum.client.remoting.VumServiceProvider;
import com.vmware.vum.client.util.ObjectReferenceHelper;
import com.vmware.vum.client.util.VumApiUtil;
import com.vmware.vum.client.websocket.AsyncTaskMonitor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The Class PatchServiceImpl is an implementation of the PatchService
 * interface. It queries Update Manager server (through VUM SDK) for the server's
 * datastore and translates the received data to the Patch model object(s).
 */
public class PatchServiceImpl implements PatchService {

   /**
    * Used only by modifyBaselineAssignments, to log the faults that it turns into an unsuccessful
    * OperationResult.
    */
   private static final Log LOG = LogFactory.getLog(PatchServiceImpl.class);

   /**
    * Resolves the VumService for a node id or a host reference; every server call in this class is
    * reached through it.
    */
   private final VumServiceProvider vumServiceProvider;
   /**
    * Built in the constructor from the ObjectReferenceService, and used only to turn a host URI
    * into a ManagedObjectReference in getSpecificHostUpdates.
    */
   private final ObjectReferenceHelper objectReferenceHelper;
   /**
    * Receives the task returned by the signature download, together with the node's
    * VUMTaskManager.
    */
   private final AsyncTaskMonitor asyncTaskMonitor;

   /**
    * Instantiates a new Patch service impl.
    *
    * @param vumServiceProvider
    *           the vum service provider
    * @param objectReferenceService
    *           the object reference service
    * @param asyncTaskMonitor
    *           the async task monitor
    */
   public PatchServiceImpl(final VumServiceProvider vumServiceProvider,
         final ObjectReferenceService objectReferenceService,
         final AsyncTaskMonitor asyncTaskMonitor) {
      this.vumServiceProvider = vumServiceProvider;
      this.objectReferenceHelper = new ObjectReferenceHelper(objectReferenceService);
      this.asyncTaskMonitor = asyncTaskMonitor;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void downloadPatches(final String nodeId) throws UpdateManagerException {
      final VumService vumService = vumServiceProvider.getService(nodeId);
      final UpdateManager updateManager = vumService.getUpdateManager();
      ManagedObjectReference taskRef;
      try {
         // The call returns a server task reference rather than a result; that task and the node's
         // VUMTaskManager are then handed to the monitor.
         taskRef = updateManager.downloadUpdateSignatures(null);
         final VUMTaskManager taskManager = vumService.getVumTaskManager();
         asyncTaskMonitor.monitorTaskForCompletion(taskRef, taskManager);
      } catch (final NoSignatureSiteConnection | MetadataDownloadFailure e) {
         // Only the two signature-download faults are wrapped in UpdateManagerException, keeping
         // the server message; any other exception is not caught here.
         throw new UpdateManagerException(e.getMessage(), e);
      }
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public List<BaselineAssignmentModel> getBaselinesAssignments(final String nodeId,
         final SoftwareUpdateModel softwareUpdate) throws UpdateManagerException {
      // Builds one assignment model for each update baseline that matches both the update's kind
      // (extension or not) and its target type; baseline groups and baselines without a spec
      // attribute are left out.
      final List<BaselineAssignmentModel> result = new ArrayList<BaselineAssignmentModel>();
      final VumService vumService = vumServiceProvider.getService(nodeId);
      final BaselineManager baselineManager = vumService.getBaselineManager();

      // obtain software update baselines
      final BaselineInfo[] baselines = baselineManager.getBaseline();
      // obtain software update dynamically assigned baselines
      final int[] keys = {softwareUpdate.getUpdateKey()};
      // Only one key is asked for, so a usable answer holds exactly one group.
      final BaselineManager.UpdateBaselinesGroup[] baselinesForUpdate = baselineManager
            .queryBaselinesForUpdate(keys);

      // assumption - only one software update baseline is processed each time
      int[] baselineKeys = new int[]{};

      // If the result is null or has anything other than exactly one group, baselineKeys stays
      // empty and every model is built with no keys.
      if (baselinesForUpdate != null && baselinesForUpdate.length == 1) {
         baselineKeys = baselinesForUpdate[0].baseline;
      }

      // prepare baseline info
      final String softwareUpdateTargetType = softwareUpdate.getTargetType();
      // Compared case-insensitively with the enum's string form, so a bundle type in any letter
      // case that matches EXTENSION marks the update as an extension.
      final boolean softwareUpdateIsExtension = PatchBundleType.EXTENSION.toString()
            .equalsIgnoreCase(softwareUpdate.getBundleType());

      for (final BaselineInfo baselineInfo : baselines) {
         // Baseline groups are not UpdateBaselineInfo, so only single update baselines reach the
         // checks below.
         if (!(baselineInfo instanceof UpdateBaselineInfo)) {
            //skip baseline groups
            continue;
         }
         // Baselines with no spec or no attribute are skipped, because both the type and the
         // target type are read from the attribute.
         if (baselineInfo != null && baselineInfo.spec != null
               && baselineInfo.spec.attribute != null) {
            // The attribute type is compared with the Extension enum name case-sensitively, unlike
            // the update's bundle type above.
            final boolean currentBaselineIsExtension = baselineInfo.spec.attribute.type.equals(BaselineAttribute.BaselineType.Extension.name());
            // XOR is true only when exactly one side is an extension. An extension update with an
            // Extension baseline gives true ^ true = false and is kept; a patch update with an
            // Extension baseline gives false ^ true = true and is skipped.
            if (currentBaselineIsExtension ^ softwareUpdateIsExtension) {
               //skip extension when the patch is not extension
               //or skip patch when extension is not extension
               continue;
            }
            final String baselineTargetType = baselineInfo.spec.attribute.targetType;
            // Only baselines whose target type equals the update's are reported; the attribute's
            // target type must be non-null here.
            if (baselineTargetType.equals(softwareUpdateTargetType)) {
               final BaselineAssignmentModel assignmentData = VumApiUtil
                     .newBaselineAssignmentModel(baselineInfo, baselineKeys);
               result.add(assignmentData);
            }
         }
      }

      return result;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public OperationResult modifyBaselineAssignments(final String nodeId, final int updateKey,
         final BaselineAssignmentSpec spec) throws UpdateManagerException {
      // Additions run before removals. If any listed fault is thrown, the later steps are not
      // attempted, and baselines already written by set are not rolled back here. Both spec arrays
      // must be non-null but may be empty.
      final OperationResult result = new OperationResult();
      try {
         if (spec.baselinesToAdd.length > 0) {
            addToBaselines(nodeId, updateKey, spec.baselinesToAdd);
         }
         if (spec.baselinesToRemove.length > 0) {
            removeFromBaselines(nodeId, updateKey, spec.baselinesToRemove);
         }
         result.setSuccess(true);
      } catch (NotFound | InvalidObjectName | AlreadyExists | ConcurrentAccess | InvalidArgument
            | ReadOnlyObject | ConflictedBaselines e) {
         LOG.error("Unable to modify basline assignments", e);
         result.setSuccess(false);
         // The fault is reported through the result instead of being rethrown, so callers must
         // check the success flag; UpdateManagerException still propagates.
         result.setErrorMessage(e.getLocalizedMessage());
      }
      return result;
   }

   /**
    * Takes the update key out of the included ids of each listed baseline and, for DYNAMIC or BOTH
    * baselines, also adds it to the excluded ids; each baseline that has an updates object is
    * saved with set.
    */
   void removeFromBaselines(final String nodeId, final int key, final int[] baselinesToRemove)
         throws NotFound, ConcurrentAccess, InvalidObjectName,
         AlreadyExists, InvalidArgument, ReadOnlyObject, ConflictedBaselines,
         UpdateManagerException {
      final VumService vumService = vumServiceProvider.getService(nodeId);
      final BaselineManager baselineManager = vumService.getBaselineManager();
      final BaselineInfo[] toRemove = baselineManager.get(baselinesToRemove);
      for (final BaselineInfo baseline : toRemove) {
         // The cast expects each fetched baseline to carry an UpdateBaselineSpec. The arrays are
         // edited on that spec object, which is then sent back with set.
         final UpdateBaselineSpec baselineSpec = (UpdateBaselineSpec) baseline.spec;
         // update list of updates
         final BaselineSoftwareUpdates updates = baselineSpec.updates;
         // A baseline whose spec has no updates object is skipped and not saved.
         if (updates == null) {
            continue;
         }
         if (updates.updateId != null) {
            updates.updateId = removeFromArray(updates.updateId, key);
         }

         // check if baseline is Dynamic or Both
         if (BaselineInfo.ContentType.DYNAMIC.name().equals(baseline.contentType)
               || BaselineInfo.ContentType.BOTH.name().equals(baseline.contentType)) {
            // update list of excluded updates
            // add patch in excluded
            updates.excludedUpdateId = addToArray(updates.excludedUpdateId, key);
         }

         // Every baseline that reaches this point is written back, even when the key was absent
         // and nothing changed.
         baselineManager.set(baseline);
      }
   }

   /**
    * Mirrors removeFromBaselines: the key is taken out of the excluded ids of DYNAMIC or BOTH
    * baselines and added to the included ids of every listed baseline that has an updates object.
    */
   void addToBaselines(final String nodeId, final int key, final int[] baselineIds)
         throws UpdateManagerException, NotFound, ConcurrentAccess, InvalidObjectName,
         AlreadyExists, InvalidArgument,
         ReadOnlyObject, ConflictedBaselines {
      final VumService vumService = vumServiceProvider.getService(nodeId);
      final BaselineManager baselineManager = vumService.getBaselineManager();
      final BaselineInfo[] baselines = baselineManager.get(baselineIds);
      for (final BaselineInfo baseline : baselines) {
         final UpdateBaselineSpec baselineSpec = (UpdateBaselineSpec) baseline.spec;
         final BaselineSoftwareUpdates updates = baselineSpec.updates;
         // Baselines without an updates object are neither changed nor saved.
         if (updates != null) {
            // check if baseline is Dynamic or Both
            if ((BaselineInfo.ContentType.DYNAMIC.name().equals(baseline.contentType)
                  || BaselineInfo.ContentType.BOTH.name().equals(baseline.contentType))
                  && updates.excludedUpdateId != null) {
                  // update list of excluded updates
                  // from excluded remove patch
                  updates.excludedUpdateId = removeFromArray(updates.excludedUpdateId, key);
            }
            // update list of updates
            // add patch in the included ids
            updates.updateId = addToArray(updates.updateId, key);

            // addToArray returns the same array when the key is already included, yet the baseline
            // is still saved.
            baselineManager.set(baseline);
         }
      }
   }

   /**
    * Appends the value only when it is absent, returning a new array one element longer; when the
    * value is already present, source itself is returned. Example: {3, 5} with 7 gives {3, 5, 7},
    * {3, 5} with 5 gives the same {3, 5} instance, and null with 7 gives {7}.
    */
   static int[] addToArray(final int[] source, final int value) {
      if (source == null) {
         return new int[]{value};
      }
      final int index = Ints.indexOf(source, value);
      if (index < 0) {
         final int[] result = new int[source.length + 1];
         System.arraycopy(source, 0, result, 0, source.length);
         result[result.length - 1] = value;
         return result;
      }
      return source;
   }

   /**
    * Removes the first occurrence of the value into a new array one element shorter, or returns
    * source itself when the value is absent. Source must not be null, which both callers check.
    * Example: removing 5 from {3, 5, 7} finds index 1, copies {3}, then copies the one element
    * after it, giving {3, 7}.
    */
   static int[] removeFromArray(final int[] source, final int value) {
      final int index = Ints.indexOf(source, value);
      if (index >= 0) {
         final int[] result = new int[source.length - 1];
         System.arraycopy(source, 0, result, 0, index);
         // When the value is the last element, nothing follows it to copy.
         if (index < source.length - 1) {
            System.arraycopy(source, index + 1, result, index, source.length - index - 1);
         }
         return result;
      }
      return source;
   }

   @Override
   public List<PatchModel> getPatches(final String nodeId) throws UpdateManagerException {
      // A null filter returns every host update, whatever its bundle type.
      return getHostUpdates(nodeId, null);
   }

   @Override
   public List<PatchModel> getSpecificHostUpdates(final String hostUri, final int[] ids)
         throws UpdateManagerException {
      // The service is chosen by the host's reference rather than by a node id, so the host URI
      // must resolve through the reference helper.
      final ManagedObjectReference host = objectReferenceHelper.getReference(hostUri);
      final VumService vumService = vumServiceProvider.getService(host);
      final UpdateManager updateManager = vumService.getUpdateManager();
      // Each returned update is converted from its info part only; its detail part is not copied.
      final SoftwareUpdate[] updates = updateManager.getSoftwareUpdate(ids);
      final List<PatchModel> result = new ArrayList<PatchModel>();
      for (final SoftwareUpdate patch : updates) {
         result.add(VumApiUtil.createPatchModel(patch.info));
      }
      return result;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public List<PatchModel> getExtensions(final String nodeId) throws UpdateManagerException {
      // Reuses getHostUpdates with the EXTENSION filter, so only updates whose bundle type names
      // it, in any letter case, are returned.
      return getHostUpdates(nodeId, PatchBundleType.EXTENSION);
   }

   private List<PatchModel> getHostUpdates(final String nodeId, final PatchBundleType typeFilter)
         throws UpdateManagerException {
      final VumService vumService = vumServiceProvider.getService(nodeId);
      final UpdateManager updateManager = vumService.getUpdateManager();
      final SoftwareUpdateInfo[] hostUpdates = updateManager.getHostUpdate();

      // An empty result is the shared immutable empty list, while other results are new
      // ArrayLists, so callers should not add to the returned list.
      if (hostUpdates == null || hostUpdates.length == 0) {
         return Collections.emptyList();
      }
      // A fixed-size view of the server array; filterPatches builds a new list instead of changing
      // it.
      List<SoftwareUpdateInfo> patches = Arrays.asList(hostUpdates);

      if (typeFilter != null) { // show only specified type
         patches = filterPatches(patches, typeFilter);
      }
      final List<PatchModel> result = new ArrayList<PatchModel>();
      for (final SoftwareUpdateInfo patch : patches) {
         result.add(VumApiUtil.createPatchModel(patch));
      }
      return result;
   }

   private List<SoftwareUpdateInfo> filterPatches(final List<SoftwareUpdateInfo> patches,
         final PatchBundleType bundleType) {
      final List<SoftwareUpdateInfo> filtered = new ArrayList<SoftwareUpdateInfo>();
      for (final SoftwareUpdateInfo patch : patches) {
         // Matches the enum name case-insensitively; a patch with a null bundle type never
         // matches.
         if (bundleType.name().equalsIgnoreCase(patch.bundleType)) {
            filtered.add(patch);
         }
      }
      return filtered;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public PatchDetailsModel getPatchDetails(final String nodeId, final String patchId,
         final String type) throws UpdateManagerException {
      final VumService vumService = vumServiceProvider.getService(nodeId);
      final UpdateManager updateManager = vumService.getUpdateManager();
      // patchId must be a decimal integer, or Integer.parseInt throws NumberFormatException before
      // the update is requested.
      final SoftwareUpdate[] patches = updateManager.getSoftwareUpdate(new int[] {Integer
            .parseInt(patchId)});

      // An unknown id yields null rather than an exception.
      if (patches == null || patches.length == 0) {
         return null;
      }

      // The lookup model uses the host target type, so only host baselines can be reported; type
      // is forwarded as given.
      final SoftwareUpdateModel spec = new SoftwareUpdateModel(Integer.parseInt(patchId),
            SoftwareUpdateInfo.TargetType.HOST.name(), type);
      final PatchDetailsModel model = createPatchDetailsModel(patches[0]);
      final List<BaselineAssignmentModel> allBaselines = getBaselinesAssignments(nodeId, spec);
      // Of all the matching baselines returned by getBaselinesAssignments, only those whose model
      // is marked assigned are kept.
      model.baselines = new ArrayList<BaselineAssignmentModel>();
      for (final BaselineAssignmentModel assignmentModel : allBaselines) {
         if (assignmentModel.assigned) {
            model.baselines.add(assignmentModel);
         }
      }
      return model;
   }

   /**
    * Creates the patch details model.
    *
    * @param softwareUpdate
    *           the software update
    * @return the patch details model
    */
   private PatchDetailsModel createPatchDetailsModel(final SoftwareUpdate softwareUpdate) {
      final PatchDetailsModel patchDetailsModel = new PatchDetailsModel();
      copyValues(softwareUpdate, patchDetailsModel);
      return patchDetailsModel;
   }

   /**
    * Copies the info, details URL and description of the given
    * {@link SoftwareUpdate} into the given patch details client model.
    *
    * @param softwareUpdate
    *           the software update
    * @param patchDetailsModel
    *           the patch details client model
    */
   private void copyValues(final SoftwareUpdate softwareUpdate, final PatchDetailsModel patchDetailsModel) {
      VumApiUtil.copyValues(softwareUpdate.info, patchDetailsModel);
      // The SoftwareUpdate must carry a non-null detail object for these two fields.
      patchDetailsModel.detailsUrl = softwareUpdate.detail.detailsUrl;
      patchDetailsModel.description = softwareUpdate.detail.description;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public PatchSearchCriteriaDefinitions getSearchCriteriaDefinitions(final String nodeId)
         throws UpdateManagerException {
      final VumService vumService = vumServiceProvider.getService(nodeId);
      final UpdateManager updateManager = vumService.getUpdateManager();
      final SoftwareUpdateInfo[] patches = updateManager.getHostUpdate();

      final PatchSearchCriteriaDefinitions result = new PatchSearchCriteriaDefinitions();
      // The map is created before the null check, so callers always get a non-null map, which is
      // empty when the server returns no updates.
      result.productsByVendor = new HashMap<String, Set<String>>();

      if (patches == null) {
         return result;
      }

      for (final SoftwareUpdateInfo patch : patches) {
         // add vendor if not already added
         final String vendor = patch.vendor;
         // Each vendor gets a set even if its patches list no platforms, and a null vendor becomes
         // a null key. Example: patches from vendor V listing platforms A and B, then A again,
         // give {V: {A, B}}.
         if (!result.productsByVendor.containsKey(vendor)) {
            result.productsByVendor.put(vendor, new HashSet<String>());
         }

         final PlatformInfo[] platformInfos = patch.os;
         if (platformInfos != null) {
            // add products belonging to current patch vendor
            final Set<String> products = result.productsByVendor.get(vendor);
            // add product to vendor groups
            for (final PlatformInfo platformInfo : platformInfos) {
               products.add(platformInfo.displayName);
            }
         }
      }
      return result;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public List<PatchModel> searchMatchedPatches(final String nodeId,
         final PatchSearchCriteriaSpec searchCriteria) throws UpdateManagerException {
      final VumService vumService = vumServiceProvider.getService(nodeId);
      final UpdateManager updateManager = vumService.getUpdateManager();
      int[] filteredPatchIds = null;

      // The client criteria are turned into the server's search spec; the server returns the
      // matching update keys, and a second call fetches the full updates for those keys.
      final UpdateManager.SearchSpec searchSpec = SearchSpecBuilder.build(searchCriteria);
      try {
         filteredPatchIds = updateManager.searchUpdate(searchSpec);
      } catch (final TooManyUpdatesFault exception) {
         // Too many matches is reported as UpdateManagerException carrying the server's localized
         // message.
         throw new UpdateManagerException(exception.getLocalizedMessage(), exception);
      }

      if (filteredPatchIds == null || filteredPatchIds.length == 0) {
         return Collections.emptyList(); // nothing matched
      }

      // retrieve the associated data for the patches found
      final SoftwareUpdate[] filteredPatches = updateManager.getSoftwareUpdate(filteredPatchIds);

      final List<PatchModel> result = new ArrayList<PatchModel>();
      for (final SoftwareUpdate patch : filteredPatches) {
         result.add(VumApiUtil.createPatchModel(patch.info));
      }
      return result;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public List<PatchModel> searchUnmatchedPatches(final String nodeId,
         final PatchSearchCriteriaSpec searchCriteria) throws UpdateManagerException {
      final List<PatchModel> result = new ArrayList<PatchModel>();

      final VumService vumService = vumServiceProvider.getService(nodeId);
      final UpdateManager updateManager = vumService.getUpdateManager();

      // All host updates are fetched first; when there are none, the search is never run.
      final SoftwareUpdateInfo[] allPatches = updateManager.getHostUpdate();
      if (allPatches == null || allPatches.length == 0) {
         return Collections.emptyList();
      }

      int[] matchedPatchIds = null;

      final UpdateManager.SearchSpec searchSpec = SearchSpecBuilder.build(searchCriteria);
      try {
         // find IDs for those matching the search criteria
         matchedPatchIds = updateManager.searchUpdate(searchSpec);
      } catch (final TooManyUpdatesFault exception) {
         throw new UpdateManagerException(exception.getLocalizedMessage(), exception);
      }

      // A null search result means nothing matched, so every update is returned; an empty array
      // reaches the loop below with an empty set and gives the same result.
      if (matchedPatchIds == null) {
         // no matched patches, add all available patch host update models
         for (final SoftwareUpdateInfo patch : allPatches) {
            result.add(VumApiUtil.createPatchModel(patch));
         }
         return result;
      }

      // collect the ids of the matched patches
      final Set<Integer> matchedPatchIdsSet = new HashSet<Integer>();
      // A set makes each membership test below a hash lookup instead of a scan of the array.
      for (final int id : matchedPatchIds) {
         matchedPatchIdsSet.add(id);
      }

      // Keeps the updates whose key is not among the matched ids, in the server's order. Example:
      // updates with keys 1, 2 and 3 and matched ids {2} give the models for 1 and 3.
      for (final SoftwareUpdateInfo patchInfo : allPatches) {
         if (!matchedPatchIdsSet.contains(patchInfo.key)) {
            // patch was not matched by the search criteria, so is unmatched
            result.add(VumApiUtil.createPatchModel(patchInfo));
         }
      }

      return result;
   }

}
