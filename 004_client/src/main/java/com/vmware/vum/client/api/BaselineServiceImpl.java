/*
 * Runs baseline and baseline-group operations for an Update Manager client and turns server
 * records into client DTOs. Each public method first resolves a VumService, either by node id or
 * by a ManagedObjectReference built from a context URI through ObjectReferenceHelper. It then
 * calls that service's BaselineManager, BaselineGroupManager, UpdateManager or
 * UpgradeReleaseManager. Reads map BaselineInfo and BaselineGroupInfo records into models. Writes
 * report expected server faults as a failed OperationResult carrying the localized message, and
 * rethrow input faults as UpdateManagerException. The only state is the two fields set in the
 * constructor; every call looks up its service again.
 */
package com.vmware.vum.client.api;

import com.google.common.primitives.Ints;
import com.vmware.vim.binding.integrity.BaselineGroupManager;
import com.vmware.vim.binding.integrity.BaselineInfo;
import com.vmware.vim.binding.integrity.BaselineManager;
import com.vmware.vim.binding.integrity.BaselineSoftwareUpdates;
import com.vmware.vim.binding.integrity.BaselineSpec;
import com.vmware.vim.binding.integrity.HostUpgradeBaselineSpec;
import com.vmware.vim.binding.integrity.SoftwareUpdate;
import com.vmware.vim.binding.integrity.SoftwareUpdateInfo;
import com.vmware.vim.binding.integrity.UpdateBaselineSpec;
import com.vmware.vim.binding.integrity.UpdateManager;
import com.vmware.vim.binding.integrity.UpgradeBaselineSpec;
import com.vmware.vim.binding.integrity.UpgradeReleaseManager;
import com.vmware.vim.binding.integrity.fault.ConflictedBaselines;
import com.vmware.vim.binding.integrity.fault.InvalidObjectName;
import com.vmware.vim.binding.integrity.fault.ReadOnlyObject;
import com.vmware.vim.binding.integrity.fault.TooManyBaselines;
import com.vmware.vim.binding.vim.fault.AlreadyExists;
import com.vmware.vim.binding.vim.fault.ConcurrentAccess;
import com.vmware.vim.binding.vim.fault.NotFound;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fault.InvalidArgument;
import com.vmware.vim.binding.vmodl.fault.ManagedObjectNotFound;
import com.vmware.vise.data.query.ObjectReferenceService;
import com.vmware.vum.client.BaselineAttachedStatus;
import com.vmware.vum.client.BaselineContent;
import com.vmware.vum.client.BaselineType;
import com.vmware.vum.client.OperationResult;
import com.vmware.vum.client.api.baselines.UpdateBaselineSpecBuilder;
import com.vmware.vum.client.api.baselines.UpgradeBaselineSpecBuilder;
import com.vmware.vum.client.api.updates.UpdateCategoryConverter;
import com.vmware.vum.client.api.updates.UpdateSeverityConverter;
import com.vmware.vum.client.baselineGroups.dto.BaselineGroupModel;
import com.vmware.vum.client.baselines.BaselineService;
import com.vmware.vum.client.baselines.dto.AttachBaselinesSpec;
import com.vmware.vum.client.baselines.dto.AttachableBaselineGroupModel;
import com.vmware.vum.client.baselines.dto.AttachableBaselineModel;
import com.vmware.vum.client.baselines.dto.AttachableGroupsAndBaselinesModel;
import com.vmware.vum.client.baselines.dto.BaselineDetailsModel;
import com.vmware.vum.client.baselines.dto.BaselineDetailsSpec;
import com.vmware.vum.client.baselines.dto.BaselineModel;
import com.vmware.vum.client.baselines.dto.BaselineRemediationModel;
import com.vmware.vum.client.baselines.dto.CreateAndAttachBaselineSpec;
import com.vmware.vum.client.baselines.dto.CreateBaselineModel;
import com.vmware.vum.client.baselines.dto.DetachBaselineSpec;
import com.vmware.vum.client.baselines.dto.DuplicateBaselineSpec;
import com.vmware.vum.client.baselines.dto.PatchesFilterSpec;
import com.vmware.vum.client.dto.ManagedEntityModel;
import com.vmware.vum.client.dto.ShortDetailsModel;
import com.vmware.vum.client.exceptions.UpdateManagerException;
import com.vmware.vum.client.patches.dto.PatchModel;
import com.vmware.vum.client.patches.dto.PatchSearchCriteriaSpec;
import com.vmware.vum.client.remoting.VumService;
import com.vmware.vum.client.remoting.VumServiceProvider;
import com.vmware.vum.client.util.ManagedEntityModelsBuilder;
import com.vmware.vum.client.util.ObjectReferenceHelper;
import com.vmware.vum.client.util.VmUpgradesUtil;
import com.vmware.vum.client.util.VumApiUtil;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class BaselineServiceImpl implements BaselineService {
   
   private static final Log LOG = LogFactory.getLog(BaselineServiceImpl.class);
   
   /**
    * Filled with the requested baseline id by update when the lookup does not return exactly one
    * baseline; for id 42 it yields "Baseline with ID 42 not found on server."
    */
   private static final String NOT_FOUND_BASELINE_ERROR_FORMAT =
         "Baseline with ID %s not found on server.";

   /**
    * Built once in the constructor from the ObjectReferenceService; turns context and entity URIs
    * into ManagedObjectReference values and finds a server's root folder reference.
    */
   private ObjectReferenceHelper objectReferenceHelper;
   
   /**
    * Resolves a VumService either from a node id or from an object reference; the private getters
    * below go through it on every call instead of caching a manager.
    */
   private VumServiceProvider vumServiceProvider;
   
   /**
    * Package-private, so instances are created inside this package; both fields are assigned only
    * here.
    */
   BaselineServiceImpl(ObjectReferenceService objectReferenceService,
         VumServiceProvider vumServiceProvider) {
      
      this.objectReferenceHelper = new ObjectReferenceHelper(objectReferenceService);
      this.vumServiceProvider = vumServiceProvider;     
   }
   
   @Override
   public List<BaselineModel> getAllBaselines(String nodeId) throws UpdateManagerException {
      // Only host baselines come back, because createBaselineModels drops the others; a null or
      // empty server answer yields an empty list.
      return createBaselineModels(getBaselineManager(nodeId).getBaseline());
   }

   @Override
   public BaselineRemediationModel[] getBaselineRemediationModels(String nodeId,
         int[] baselineIds) throws UpdateManagerException {
      // The release manager is fetched once, before the stream, and shared by the mapping lambda
      // for every IMAGE baseline.
      VumService vumService = vumServiceProvider.getService(nodeId);
      UpgradeReleaseManager releaseManager = vumService.getReleaseManager();
      // Models are produced in the order the server returns the infos, not necessarily the order
      // of baselineIds.
      BaselineInfo[] infos = getBaselineManager(nodeId).get(baselineIds);
      return Arrays.stream(infos).map(info -> {
         BaselineRemediationModel model = createBaselineModel(info, BaselineRemediationModel.class);
         // IMAGE content is the one case treated as a host upgrade: its spec is cast to
         // HostUpgradeBaselineSpec, and the release key is resolved to a display name for
         // imageTitle.
         if (model.content == BaselineContent.IMAGE) {
            String key = ((HostUpgradeBaselineSpec) info.spec).upgradeReleaseKey;
            model.imageTitle = releaseManager.getUpgradeRelease(key).displayName;
         }
         return model;
      }).toArray(BaselineRemediationModel[]::new);
   }

   @Override
   public CreateBaselineModel getBaselineDefinitionDetails(String nodeId, int baselineId)
         throws UpdateManagerException {
      VumService vumService = vumServiceProvider.getService(nodeId);
      BaselineManager baselineManager = vumService.getBaselineManager();
      // Only the first returned record is used; a null or empty answer becomes an exception
      // instead of an empty model.
      BaselineInfo[] baselines = baselineManager.get(new int[] { baselineId });
      if (baselines == null || baselines.length == 0) {
         throw new UpdateManagerException("No baselines on update manager server");
      }
      return getCreateBaselineModel(baselines[0]);
   }

   @Override
   public List<PatchModel> getPatchesForBaselines(String nodeId, int[] baselineIds)
         throws UpdateManagerException {

      // The service is resolved before the empty-input check, so even a call with no ids still
      // looks up the node.
      VumService vumService = vumServiceProvider.getService(nodeId);
      BaselineManager baselineManager = vumService.getBaselineManager();
      // Each stage below returns an empty list early: no ids, no update groups, no update ids, no
      // patches.
      if (baselineIds == null || baselineIds.length == 0) {
         return Collections.emptyList();
      }
      try {
         // query for update groups that can answer which updates part of the baselines given
         BaselineManager.UpdateGroup[] updateGroups = baselineManager.queryUpdates(baselineIds);
         if (updateGroups == null || updateGroups.length == 0) {
            return Collections.emptyList();
         }
         // A set merges update ids shared by several baselines, so one getSoftwareUpdate call
         // fetches each patch once. For groups with ids {10,11} and {11,12}, the set is {10,11,12}
         // and three patches are requested.
         Set<Integer> updateIds = new HashSet<>();
         for (BaselineManager.UpdateGroup updateGroup : updateGroups) {
            // A group with a null updateId array adds nothing instead of failing.
            if (null != updateGroup.updateId) {
               for (int updateId : updateGroup.updateId) {
                  updateIds.add(updateId);
               }
            }
         }
         if (updateIds.isEmpty()) {
            return Collections.emptyList();
         }
         // query SoftwareUpdates using int[] of update IDs and build a list of PatchModel objects.
         int[] patchIds = updateIds.stream().mapToInt(Integer::intValue).toArray();
         // Patch order follows the set's iteration order, which is unspecified, so it is not tied
         // to the order of baselines or groups.
         SoftwareUpdate[] patches = vumService.getUpdateManager().getSoftwareUpdate(patchIds);
         if (patches == null || patches.length == 0) {
            return Collections.emptyList();
         } else {
            return Arrays.stream(patches).map(p -> VumApiUtil.createPatchModel(p.info))
                  .collect(Collectors.toList());
         }
      } catch (NotFound notFound) {
         // NotFound from either server query is wrapped, so callers only handle
         // UpdateManagerException.
         throw new UpdateManagerException(notFound);
      }
   }
   
   /**
    * Expands the requested groups into member baselines, merges those with the directly requested
    * ids, keeps only update baselines and delegates. Example: group 5 holds {1,2} and
    * spec.baselineIds is {2,3}; the union is {1,2,3}. If baseline 3 is an upgrade baseline, only
    * {1,2} reach getPatchesForBaselines.
    */
   @Override
   public List<PatchModel> getPatchesForBaselinesAndBaselineGroups(String nodeId,
         PatchesFilterSpec spec) throws UpdateManagerException {

      VumService vumService = vumServiceProvider.getService(nodeId);

      // retrieve baseline group info
      BaselineGroupManager baselineGroupManager = vumService.getBaselineGroupManager();
      BaselineGroupManager.BaselineGroupInfo[] baselineGroupInfos;
      int[] baselineGroupIds = spec.baselineGroupIds;
      if (baselineGroupIds != null && baselineGroupIds.length > 0) {
         baselineGroupInfos = baselineGroupManager.get(baselineGroupIds);
      } else {
         // An empty array lets the aggregation loop below run without a null check when no groups
         // were requested.
         baselineGroupInfos = new BaselineGroupManager.BaselineGroupInfo[0];
      }

      // aggregate the baseline IDs of the groups and the directly requested baselines
      Set<Integer> baselineIds = new HashSet<>();
      for (BaselineGroupManager.BaselineGroupInfo groupInfo : baselineGroupInfos) {
         int[] baseline = groupInfo.baseline;
         if (baseline != null) {
            for (int id : baseline) {
               baselineIds.add(id);
            }
         }
      }

      // Direct ids are added whether or not any groups were given; duplicates with group members
      // collapse in the set.
      for (int id : spec.baselineIds) {
         baselineIds.add(id);
      }

      // no baselines requested directly or through groups
      if (baselineIds.isEmpty()) {
         return Collections.emptyList();
      }

      // retrieve baseline info
      // filter out any baselines we could find, that are not update baselines
      BaselineManager baselineManager = vumService.getBaselineManager();
      // Only keys of records the server actually returned are kept, so an id it does not return is
      // dropped without error.
      BaselineInfo[] baselineInfos = baselineManager.get(Ints.toArray(baselineIds));
      Set<Integer> updateBaselines = new HashSet<>();
      for (BaselineInfo baselineInfo : baselineInfos) {
         if (VumApiUtil.isUpdateBaseline(baselineInfo)) {
            updateBaselines.add(baselineInfo.key);
         }
      }

      // convert to a list of PatchModel
      return getPatchesForBaselines(nodeId, Ints.toArray(updateBaselines));
   }
   
   /**
    * Lists baselines and groups on the context object's server that can still be attached to it.
    * An item qualifies only if it is not already attached there, targets hosts and is not of the
    * RECOMMENDATION type. The attached-id sets are gathered first, so both filters use one
    * snapshot of current assignments.
    */
   @Override
   public AttachableGroupsAndBaselinesModel getAttachableBaselines(
         String contextObjectUri) throws UpdateManagerException {

      AttachableGroupsAndBaselinesModel response = new AttachableGroupsAndBaselinesModel();

      ManagedObjectReference contextObject = objectReferenceHelper.getReference(contextObjectUri);
      BaselineManager baselineManager = getBaselineManager(contextObject);
      BaselineGroupManager groupManager = getBaselineGroupManager(contextObject);
      // Each of these helpers resolves the service from contextObject again and issues its own
      // queryForEntity call.
      HashSet<Integer> attachedBaselineIds = getIdsOfBaselinesAttachedTo(contextObject);
      HashSet<Integer> attachedGroups = getIdsOfBaselineGroupsAttachedTo(contextObject);
      // This returns true for items to keep, i.e. those that are not system recommended, and flags
      // the response when a recommended one is seen. Because it runs after the attached and host
      // filters, the flag reflects only unattached host items, so moving this filter earlier
      // changes what the flag means.
      BiFunction<Object, BaselineType, Boolean> isNotRecommended = (object, baselineType) -> { 
         // The flag is only ever set to true, never cleared, so a single recommended item in
         // either list marks the whole response.
         boolean isSystemRecommended = BaselineType.RECOMMENDATION.equals(baselineType);
         if (isSystemRecommended) {
            response.hasSystemRecommendedBaselines = isSystemRecommended;
         }
         return !isSystemRecommended;
      };
      
      BaselineInfo[] allBaselines = baselineManager.getBaseline();
      if (allBaselines != null && allBaselines.length > 0) {
         // When the server returns no baselines, response.baselines is not assigned here and keeps
         // whatever the model starts with.
         response.baselines = Arrays.stream(allBaselines)
               // not attached
               .filter(baseline -> !attachedBaselineIds.contains(baseline.key))
               // host baseline
               .filter(VumApiUtil::isHostBaseline)
               // not system recommended
               .filter(baseline -> isNotRecommended
                     .apply(baseline, VumApiUtil.getBaselineType(baseline)))
               // map to attachable baseline data
               .map(baseline -> new AttachableBaselineModel(baseline.key, baseline.spec.name,
                     VumApiUtil.getBaselineContent(baseline)))
               // and collect
               .collect(Collectors.toList());
      }
      
      BaselineGroupManager.BaselineGroupInfo[] allGroups = groupManager.getBaselinegroup();
      if (allGroups != null && allGroups.length > 0) {
         // The groups reuse the same predicate, so a recommended group alone also sets
         // hasSystemRecommendedBaselines even when no baseline does.
         response.groups = Arrays.stream(allGroups)
               // not attached
               .filter(group -> !attachedGroups.contains(group.key))
               // host baselines and groups
               .filter(VumApiUtil::isHostBaselineGroup)
               // not system recommended
               .filter(group -> isNotRecommended
                     .apply(group, VumApiUtil.getBaselineType(group)))
               // map to attachable group data
               .map(group -> new AttachableBaselineGroupModel(group.key, group.name))
               // and collect
               .collect(Collectors.toList());
      }
      
      return response;
   }
   
   @Override
   public List<ManagedEntityModel> getAssignedEntities(
         String contextObjectUri, int baselineId) throws UpdateManagerException {

      ManagedObjectReference contextObject = objectReferenceHelper.getReference(contextObjectUri);
      BaselineManager baselineManager = getBaselineManager(contextObject);
      // Only one id is queried, so only the first returned group is read; the entity models are
      // built with the context object's server GUID.
      BaselineManager.AssignedEntityGroup[] assignedEntities = baselineManager
            .queryAssignedEntity(new int[] { baselineId });
      if (assignedEntities == null || assignedEntities.length == 0) {
         return Collections.emptyList();
      }
      return new ManagedEntityModelsBuilder()
            .setObjectReferenceHelper(objectReferenceHelper)
            .setEntityReferences(assignedEntities[0].entity)
            .setServerGuid(contextObject.getServerGuid())
            .build();
   }

   /**
    * Attaches baselines and baseline groups to one object in up to two server calls. If both id
    * arrays are null or empty, no call is made and success is reported. When the group assignment
    * fails after the baseline assignment succeeded, that first assignment is not undone here.
    * Missing objects give a failed result; InvalidArgument is rethrown.
    */
   @Override
   public OperationResult attach(AttachBaselinesSpec spec) throws UpdateManagerException {

      OperationResult result = new OperationResult();

      ManagedObjectReference contextObject = objectReferenceHelper.getReference(spec.contextObjectUri);
      try {
         if (spec.baselineIds != null && spec.baselineIds.length > 0) {
            BaselineManager baselineManager = getBaselineManager(contextObject);
            // The manager is resolved only when there are baselines to attach, so a groups-only
            // request never touches BaselineManager.
            baselineManager.assignToEntity(contextObject, spec.baselineIds);
         }
         if (spec.baselineGroupIds != null && spec.baselineGroupIds.length > 0) {
            BaselineGroupManager baselineGroupManager = getBaselineGroupManager(contextObject);
            baselineGroupManager.assignToEntity(contextObject, spec.baselineGroupIds);
         }
         result.setSuccess(true);
      } catch (NotFound | ManagedObjectNotFound e) {
         LOG.error("Error while attaching baseline", e);
         result.setSuccess(false);
         result.setErrorMessage(e.getLocalizedMessage());
      } catch (InvalidArgument invalidArgument) {
         throw new UpdateManagerException("Failed to attach baselines.", invalidArgument);
      }

      return result;
   }

   @Override
   public OperationResult detach(DetachBaselineSpec spec) throws UpdateManagerException {

      OperationResult result = new OperationResult();
      List<ManagedObjectReference> entityRefs = new ArrayList<>();

      // Every entity URI is converted before any server call, so a bad URI fails before anything
      // is detached.
      for (String entityId : spec.entityIds) {
         entityRefs.add(objectReferenceHelper.getReference(entityId));
      }

      // The service for all entities is picked from the first reference, so the id list must hold
      // at least one entry and every entity is expected to be on that same server.
      VumService vumService = vumServiceProvider.getService(entityRefs.get(0));
      BaselineManager baselineManager = vumService.getBaselineManager();
      int[] baselineIds = { spec.baselineId };

      try {
         // Entities are detached one call at a time; if one is missing, those handled earlier stay
         // detached and the result reports failure with that fault's message.
         for (ManagedObjectReference entityRef : entityRefs) {
            baselineManager.removeFromEntity(entityRef, baselineIds);
         }
         result.setSuccess(true);
      } catch (ManagedObjectNotFound notFoundException) {
         LOG.error("Failed to detach baseline from entities.", notFoundException);
         result.setSuccess(false);
         result.setErrorMessage(notFoundException.getLocalizedMessage());
      }

      return result;
   }

   @Override
   public OperationResult duplicate(String nodeId, int baselineId, DuplicateBaselineSpec spec)
         throws UpdateManagerException {

      // Copies an existing baseline under a new name by fetching its spec, renaming it and
      // creating a new baseline from it. The fetched spec object is renamed in place and passed
      // straight to create. Name, duplicate and limit faults give a failed result; other faults
      // propagate.
      OperationResult result = new OperationResult();
      BaselineManager baselineManager = getBaselineManager(nodeId);

      try {
         BaselineInfo[] baselineInfos = baselineManager.get(new int[] { baselineId });
         // Only the first returned record is used as the source.
         BaselineSpec baselineSpec = baselineInfos[0].spec;
         baselineSpec.name = spec.name;
         baselineManager.create(baselineSpec);
         result.setSuccess(true);
      } catch (InvalidObjectName | AlreadyExists | TooManyBaselines e) {
         LOG.error("Error while duplicating baseline", e);
         result.setSuccess(false);
         result.setErrorMessage(e.getLocalizedMessage());   
      }
      return result;
   }

   @Override
   public OperationResult delete(String nodeId, int baselineId) throws UpdateManagerException {

      OperationResult result = new OperationResult();
      BaselineManager baselineManager = getBaselineManager(nodeId);
      try {
         // NotFound and ReadOnlyObject give a failed result with the server message; other faults
         // propagate as thrown by the manager.
         baselineManager.delete(baselineId);
         result.setSuccess(true);
      } catch (NotFound | ReadOnlyObject e) {
         result.setSuccess(false);
         result.setErrorMessage(e.getLocalizedMessage());
         LOG.error("Error while deleting baseline", e);
      }

      return result;
   }

   /**
    * Classifies how a baseline is in use before deletion, checking direct assignment first, then
    * group membership. Results: ATTACHED if any assignment group lists an entity; NONE if there
    * are no groups or none contain it; MEMBER_OF_ATTACHED_GROUP if a containing group is assigned
    * anywhere; otherwise MEMBER_OF_GROUP. Example: baseline 7 has no direct entities and sits in
    * groups 3 and 8, and only group 8 has entities, so the answer is MEMBER_OF_ATTACHED_GROUP.
    */
   @Override
   public BaselineAttachedStatus validateDelete(String nodeId, int baselineId)
         throws UpdateManagerException {

      // get baseline manager
      BaselineManager baselineManager = getBaselineManager(nodeId);

      // check if the baseline is attached
      BaselineManager.AssignedEntityGroup[] baselinesAssignments = baselineManager
            .queryAssignedEntity(new int[] { baselineId });

      if (baselinesAssignments != null) {
         for (BaselineManager.AssignedEntityGroup baselineAssignment : baselinesAssignments) {
            // An assignment record with a null or empty entity array does not count as attached,
            // so the loop keeps looking.
            boolean isAttached = baselineAssignment.entity != null
                  && baselineAssignment.entity.length > 0;
            if (isAttached) {
               // if the baseline assignment is not empty, return an attached result,
               return BaselineAttachedStatus.ATTACHED;
            }
         }
      }

      // get baseline group manager
      BaselineGroupManager baselineGroupManager = getBaselineGroupManager(nodeId);
      BaselineGroupManager.BaselineGroupInfo[] groups = baselineGroupManager.getBaselinegroup();

      if (groups == null || groups.length == 0) {
         // no groups, the rest is irrelevant
         return BaselineAttachedStatus.NONE;
      }

      // Collect the ids of all groups containing the baseline
      List<Integer> parentGroups = new ArrayList<>();
      for (BaselineGroupManager.BaselineGroupInfo group : groups) {
         // ensure the group has baselines and that baselineId is one of the them
         if (group.baseline != null && group.baseline.length != 0
               && Ints.contains(group.baseline, baselineId)) {
            parentGroups.add(group.key);
         }
      }

      if (parentGroups.isEmpty()) {
         return BaselineAttachedStatus.NONE;
      }

      // Check group assignment
      BaselineGroupManager.AssignedEntityGroup[] groupsAssignments =
            baselineGroupManager.queryAssignedEntity(toIntArray(parentGroups));

      if (groupsAssignments != null && groupsAssignments.length > 0) {

         // check if any group in which selected baseline is attached is also assigned
         for (BaselineGroupManager.AssignedEntityGroup groupAssignment : groupsAssignments) {
            if (groupAssignment.entity != null && groupAssignment.entity.length > 0) {
               // attached at least to one group, return appropriate response
               return BaselineAttachedStatus.MEMBER_OF_ATTACHED_GROUP;
            }
         }
      }

      // attached to group but group not attached
      return BaselineAttachedStatus.MEMBER_OF_GROUP;
   }

   @Override
   public boolean validateName(String nodeId, String baselineName) throws UpdateManagerException {
      // get baseline manager
      BaselineManager baselineManager = getBaselineManager(nodeId);
      BaselineInfo[] allBaselines = baselineManager.getBaseline();

      if (allBaselines == null || allBaselines.length == 0) {
         return true;
      }

      for (BaselineInfo baseline : allBaselines) {
         if (baseline.spec.name.equalsIgnoreCase(baselineName)) {
            // duplicated name
            return false;
         }
      }

      // no duplicated name.
      return true;
   }

   @Override
   public OperationResult create(String nodeId, BaselineDetailsSpec createSpec)
         throws UpdateManagerException {

      OperationResult result = new OperationResult();

      BaselineManager baselineManager = getBaselineManager(nodeId);
      // The spec is built before the server call, so an unexpected content type throws
      // IllegalArgumentException without reaching the manager.
      BaselineSpec baselineSpec = getBaselineSpec(createSpec);

      try {
         baselineManager.create(baselineSpec);
         result.setSuccess(true);
      } catch (TooManyBaselines | AlreadyExists e) {
         LOG.error("Unable to create baseline", e);
         result.setSuccess(false);
         result.setErrorMessage(e.getLocalizedMessage());
      } catch (InvalidArgument | InvalidObjectName invalidInputEx) {
         throw new UpdateManagerException(
               "Failed to create a new baseline with name " + createSpec.name, invalidInputEx);
      }

      return result;
   }

   /**
    * Replaces the whole spec of an existing baseline with one built from editSpec, keeping the
    * rest of the fetched record (such as its key) for the set call. A lookup that does not return
    * exactly one record gives a failed result with the formatted not-found message instead of an
    * exception.
    */
   @Override
   public OperationResult update(String nodeId, int baselineId,
         BaselineDetailsSpec editSpec) throws UpdateManagerException {

      OperationResult result = new OperationResult();
      BaselineManager baselineManager = getBaselineManager(nodeId);
      BaselineInfo[] baselines = baselineManager.get(new int[] { baselineId });

      if (baselines == null || baselines.length != 1) {
         result.setSuccess(false);
         result.setErrorMessage(String.format(NOT_FOUND_BASELINE_ERROR_FORMAT, baselineId));
         return result;
      }

      BaselineSpec baselineSpec = getBaselineSpec(editSpec);
      // Assigning the new spec onto the fetched record is what ties the edit to the existing
      // baseline; set sends the full record back.
      baselines[0].spec = baselineSpec;

      try {
         baselineManager.set(baselines[0]);
         result.setSuccess(true);
      } catch (ConflictedBaselines | ConcurrentAccess | AlreadyExists | NotFound e) {
         LOG.error("Unable to update basline", e);
         result.setSuccess(false);
         result.setErrorMessage(e.getLocalizedMessage());
      } catch (ReadOnlyObject | InvalidArgument | InvalidObjectName invalidInputEx) {
         throw new UpdateManagerException(
               "Failed to edit baseline with name " + editSpec.name, invalidInputEx);
      }

      return result;
   }

   @Override
   public ShortDetailsModel getShortDetails(String contextObjectUri, int baselineId)
         throws UpdateManagerException {

      // The service is picked from the context object's server rather than a node id.
      BaselineManager baselineManager = getBaselineManager(objectReferenceHelper.getReference(contextObjectUri));
      BaselineInfo[] baselines = baselineManager.get(new int[] { baselineId });
      // A missing baseline throws here, unlike getBaselineDetails, which returns an empty model.
      if (baselines == null || baselines.length == 0) {
         throw new UpdateManagerException(
               String.format("Baseline %d was not found.", baselineId));
      }

      ShortDetailsModel details = new ShortDetailsModel();
      BaselineInfo baselineInfo = baselines[0];
      details.name = baselineInfo.spec.name;
      details.description = baselineInfo.spec.description;
      return details;
   }

   /**
    * Fills name, description and the groups that contain the baseline. If the lookup does not
    * return exactly one record, an empty model is returned. parentGroups stays unassigned when the
    * server has no groups, but becomes an empty list when groups exist and none contain the
    * baseline.
    */
   @Override
   public BaselineDetailsModel getBaselineDetails(String nodeId, int baselineId)
         throws UpdateManagerException {

      BaselineDetailsModel result = new BaselineDetailsModel();

      BaselineManager baselineManager = getBaselineManager(nodeId);
      BaselineInfo[] baselines = baselineManager.get(new int[] { baselineId });

      // filter by baseline ID
      if (baselines == null || baselines.length != 1) {
         return result;
      }

      // set information
      result.name = baselines[0].spec.name;
      result.description = baselines[0].spec.description;

      // get baseline group manager
      BaselineGroupManager baselineGroupManager = getBaselineGroupManager(nodeId);
      BaselineGroupManager.BaselineGroupInfo[] groups = baselineGroupManager.getBaselinegroup();

      if (groups == null || groups.length == 0) {
         return result;
      }

      // check if baseline belongs to any group
      result.parentGroups = new ArrayList<>();
      for (BaselineGroupManager.BaselineGroupInfo groupInfo : groups) {
         if (groupInfo.baseline == null || groupInfo.baseline.length == 0) {
            continue;
         }
         // current group contains requested baseline
         for (int baseline : groupInfo.baseline) {
            // The break adds each group at most once, even if its baseline array repeats the id.
            if (baseline == baselineId) {
               // fill group's model.
               BaselineGroupModel model = new BaselineGroupModel();
               model.name = groupInfo.name;
               model.id = groupInfo.key;
               model.type = VumApiUtil.getBaselineType(groupInfo);
               model.content = BaselineContent.GROUP;
               if (groupInfo.lastUpdateTime != null) {
                  // lastModified is set only when the server supplies an update time.
                  model.lastModified = groupInfo.lastUpdateTime.getTime();
               }
               result.parentGroups.add(model);
               break;
            }
         }
      }
      return result;
   }

   @Override
   public OperationResult enableVmCompliance(String contextObjectUri) throws UpdateManagerException {
      // Attaches both the hardware-version and the tools built-in baselines in a single assignment
      // call.
      return attachBuiltinBaselines(contextObjectUri,
            new SoftwareUpdateInfo.TargetComponent[] {
                  SoftwareUpdateInfo.TargetComponent.VM_HARDWAREVERSION,
                  SoftwareUpdateInfo.TargetComponent.VM_TOOLS });
   }

   @Override
   public OperationResult enableVmHardwareSupport(String contextObjectUri)
         throws UpdateManagerException {
      return attachBuiltinBaselines(contextObjectUri,
            new SoftwareUpdateInfo.TargetComponent[] {
                  SoftwareUpdateInfo.TargetComponent.VM_HARDWAREVERSION });
   }

   @Override
   public OperationResult enableVmToolsSupport(String contextObjectUri)
         throws UpdateManagerException {
      return attachBuiltinBaselines(contextObjectUri,
            new SoftwareUpdateInfo.TargetComponent[] { SoftwareUpdateInfo.TargetComponent.VM_TOOLS });
   }

   /**
    * Looks up one built-in baseline per target component and attaches them all in one call to the
    * vCenter root folder of the context object's server, not to the context object itself. The
    * service is resolved from that root reference. NotFound from the assignment gives a failed
    * result; the log lists the targets joined with commas.
    */
   private OperationResult attachBuiltinBaselines(String contextObjectUri,
         SoftwareUpdateInfo.TargetComponent[] targets) throws UpdateManagerException {

      // prepare object references
      ManagedObjectReference contextObject = objectReferenceHelper.getReference(contextObjectUri);
      ManagedObjectReference vcRef =
            objectReferenceHelper.getVcRootFolderReference(contextObject.getServerGuid());
      VumService vumService = vumServiceProvider.getService(vcRef);

      // resolve predefined baseline keys
      List<Integer> baselineKeys = new ArrayList<>();
      for (SoftwareUpdateInfo.TargetComponent target : targets) {
         // find a built-in baseline that targets this component
         baselineKeys.add(VmUpgradesUtil.findPredefinedBaseline(vumService, target).key);
      }

      // prepare the result object
      OperationResult result = new OperationResult();
      try {
         // attach them to the root
         vumService.getBaselineManager().assignToEntity(vcRef, Ints.toArray(baselineKeys));
         result.setSuccess(true);
      } catch (NotFound e) {
         String baselines = Arrays.stream(targets).map(String::valueOf)
               .collect(Collectors.joining(", "));
         String error = "Error while attaching builtin baselines: " + baselines;
         LOG.error(error, e);
         result.setSuccess(false);
         result.setErrorMessage(e.getLocalizedMessage());
      }
      return result;
   }


   /**
    * Picks the spec builder by content: PATCH and EXTENSION share the update builder, and IMAGE
    * uses the upgrade builder. Any other value, such as GROUP, throws the unchecked
    * IllegalArgumentException, which passes through the callers' OperationResult handling. A null
    * content throws NullPointerException from the switch.
    */
   private static BaselineSpec getBaselineSpec(BaselineDetailsSpec spec)
         throws UpdateManagerException {
      switch (spec.content) {
      case PATCH:
      case EXTENSION:
         return UpdateBaselineSpecBuilder.build(spec);
      case IMAGE:
         return UpgradeBaselineSpecBuilder.build(spec);
      default:
         throw new IllegalArgumentException("Unexpected baseline type :" + spec.content);
      }
   }
   
   /**
    * Copies values in the collection's iteration order; a null element fails on unboxing.
    */
   private static int[] toIntArray(Collection<? extends Integer> collection) {
      int [] result = new int[collection.size()];
      int index = 0;
      for (Integer value : collection) {
         result[index++] = value.intValue();
      }
      return result;
   }

   private HashSet<Integer> getIdsOfBaselineGroupsAttachedTo(ManagedObjectReference contextObject)
         throws UpdateManagerException {
      BaselineGroupManager manager = getBaselineGroupManager(contextObject);
      // Each target record may carry several group ids, and all of them are flattened into one
      // set; records with a null groupId are skipped.
      BaselineGroupManager.TargetBaselineGroup[] attached =
            manager.queryForEntity(contextObject, false, false);
      HashSet<Integer> set = new HashSet<>();
      if (attached != null) {
         Arrays.stream(attached)
               .filter(b -> b.groupId != null)
               .map(b -> b.groupId)
               .map(data -> IntStream.of(data).boxed().toArray(Integer[]::new))
               .map(Arrays::asList)
               .forEach(set::addAll);
      }
      return set;
   }

   private HashSet<Integer> getIdsOfBaselinesAttachedTo(ManagedObjectReference contextObject)
         throws UpdateManagerException {
      BaselineManager baselineManager = getBaselineManager(contextObject);
      // Gathers every baseline id attached to the object across all returned target records; the
      // set drops repeats between records.
      BaselineManager.TargetBaselineGroup[] attachedBaselines =
         baselineManager.queryForEntity(contextObject,
               new BaselineManager.BaselinesSearchSpec(false, false, false));
      HashSet<Integer> attachedBaselineIds = new HashSet<>();
      if (attachedBaselines != null) {
         for (BaselineManager.TargetBaselineGroup attachedBaseline : attachedBaselines) {
            if (null != attachedBaseline.baselineId) {
               for (int id : attachedBaseline.baselineId) {
                  attachedBaselineIds.add(id);
               }
            }
         }
      }
      return attachedBaselineIds;
   }

   /**
    * Keeps only host baselines and preserves the server's order; null or empty input gives an
    * empty list.
    */
   private List<BaselineModel> createBaselineModels(BaselineInfo[] baselineInfos) {
      List<BaselineModel> baselines = new ArrayList<>();
      
      if (baselineInfos == null || baselineInfos.length < 1) {
         return baselines;
      }
      
      for (BaselineInfo baselineInfo : baselineInfos) {
         if (VumApiUtil.isHostBaseline(baselineInfo)) {
            baselines.add(createBaselineModel(baselineInfo, BaselineModel.class));
         }
      }
      return baselines;
   }

   /**
    * Creates any BaselineModel subtype by reflection, so plain and remediation models share one
    * field-filling path. The class must have a public no-argument constructor; otherwise the
    * reflective failure is logged and rethrown as RuntimeException. lastModified is left unset
    * when the record has no update time.
    */
   private <T extends BaselineModel> T createBaselineModel(BaselineInfo baselineInfo,
         Class<T> clazz) {
      T baseline = null;
      try {
         baseline = clazz.getConstructor().newInstance();
      } catch (IllegalAccessException | InstantiationException | InvocationTargetException
            | NoSuchMethodException e) {
         LOG.error("BaselineModel subclass should have a public empty constructor", e);
         throw new RuntimeException(e);
      }
      baseline.name = baselineInfo.spec.name;
      baseline.id = baselineInfo.key;
      baseline.type = VumApiUtil.getBaselineType(baselineInfo);
      baseline.content = VumApiUtil.getBaselineContent(baselineInfo);
      baseline.contentVersions = VumApiUtil.getBaselineContentVersions(baselineInfo);
      if (baselineInfo.lastUpdateTime != null) {
         baseline.lastModified = baselineInfo.lastUpdateTime.getTime();
      }
      return baseline;
   }

   /**
    * This and the next three lookups resolve the service on every call, so a method using both
    * managers performs two lookups.
    */
   private BaselineManager getBaselineManager(ManagedObjectReference contextObject)
         throws UpdateManagerException {
      VumService vumService = vumServiceProvider.getService(contextObject);
      return vumService.getBaselineManager();
   }
   
   private BaselineManager getBaselineManager(String nodeId) throws UpdateManagerException {
      VumService vumService = vumServiceProvider.getService(nodeId);
      return vumService.getBaselineManager();
   }
   
   private BaselineGroupManager getBaselineGroupManager(String nodeId)
         throws UpdateManagerException {
      VumService vumService = vumServiceProvider.getService(nodeId);
      return vumService.getBaselineGroupManager();
   }
   
   private BaselineGroupManager getBaselineGroupManager(ManagedObjectReference ref)
         throws UpdateManagerException {
      VumService vumService = vumServiceProvider.getService(ref);
      return vumService.getBaselineGroupManager();
   }
   /**
    * Builds the edit form model from a stored baseline. The upgrade release key is copied only for
    * host upgrade specs, so VM upgrade baselines leave it empty. For update specs, the included
    * and excluded update ids and the search query are copied from its updates block.
    */
   private static CreateBaselineModel getCreateBaselineModel(BaselineInfo baselineInfo) {
      CreateBaselineModel result = new CreateBaselineModel();
      result.name = baselineInfo.spec.name;
      result.description = baselineInfo.spec.description;
      result.content = VumApiUtil.getBaselineContent(baselineInfo);
      result.contentVersions = VumApiUtil.getBaselineContentVersions(baselineInfo);

      // only add upgrade release for host upgrades - NOT VM ones!!!
      if (baselineInfo.spec instanceof UpgradeBaselineSpec
            && VumApiUtil.isHostBaseline(baselineInfo)) {
         result.upgradeReleaseKey = ((HostUpgradeBaselineSpec) baselineInfo.spec).upgradeReleaseKey;
      }
      // add patches and extensions information
      if (baselineInfo.spec instanceof UpdateBaselineSpec) {
         BaselineSoftwareUpdates updates = ((UpdateBaselineSpec) baselineInfo.spec).updates;
         result.updateIds = updates.updateId;
         result.excludeUpdateIds = updates.excludedUpdateId;
         result.searchCriteria = createSearchCriteriaSpec(updates.query);
      }
      return result;
   }

   /**
    * A missing query gives null, not an empty criteria object. Category and severity are converted
    * to client types, and each date is set only when its time is present.
    */
   private static PatchSearchCriteriaSpec createSearchCriteriaSpec(UpdateManager.SearchSpec spec) {
      if (spec == null) {
         return null;
      }
      PatchSearchCriteriaSpec result = new PatchSearchCriteriaSpec();
      result.vendors = spec.vendor;
      result.products = spec.product;
      result.categories = UpdateCategoryConverter.convert(spec.hostUpdateCategory);
      result.severities = UpdateSeverityConverter.convert(spec.severity);
      if (spec.startTime != null) {
         result.startDate = spec.startTime.getTime();
      }
      if (spec.endTime != null) {
         result.endDate = spec.endTime.getTime();
      }
      return result;
   }

   /**
    * Creates a baseline from the spec and attaches it to the context object using the key returned
    * by create. If the attach step fails with NotFound or ManagedObjectNotFound, the new baseline
    * is not deleted here and the result reports failure. Invalid input is rethrown with the
    * requested name; limit and duplicate faults give a failed result.
    */
   @Override
   public OperationResult createAndAttachBaseline(CreateAndAttachBaselineSpec spec)
         throws UpdateManagerException {
      
      OperationResult result = new OperationResult();

      ManagedObjectReference contextObject = objectReferenceHelper.getReference(spec.contextObjectUri);
      BaselineManager baselineManager = getBaselineManager(contextObject);
      // The spec is passed as a BaselineDetailsSpec, so creation uses the same builder selection
      // as create.
      BaselineSpec baselineSpec = getBaselineSpec(spec);

      try {
         int baselineId = baselineManager.create(baselineSpec);
         int[] baselineIds = { baselineId };
         baselineManager.assignToEntity(contextObject, baselineIds);
         result.setSuccess(true);
      } catch (TooManyBaselines | AlreadyExists e) {
         LOG.error("Unable to create baseline", e);
         result.setSuccess(false);
         result.setErrorMessage(e.getLocalizedMessage());
      } catch (InvalidArgument | InvalidObjectName invalidInputEx) {
         throw new UpdateManagerException(
               "Failed to create/attach a new baseline with name " + spec.name, invalidInputEx);
      } catch (NotFound | ManagedObjectNotFound e) {
         LOG.error("Error while attaching baseline", e);
         result.setSuccess(false);
         result.setErrorMessage(e.getLocalizedMessage());
      }

      return result;
   }
}
