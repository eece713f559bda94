/*
 * Provides the update manager's baseline group operations: listing, reading details, creating,
 * updating, duplicating, deleting, attaching and detaching groups of host baselines. Each public
 * method first gets a BaselineGroupManager, either from a node id or from the server that owns a
 * managed object reference resolved from an object URI. It then calls that manager and turns the
 * returned BaselineGroupInfo records into client models. Writes report the server faults they
 * catch through an OperationResult holding a success flag and the fault's localized message, and
 * all other exceptions reach the caller. getBaselineIds builds the id array shared by the create
 * and update paths, and createBaselineGroupModel fills the fields shared by the list and
 * remediation models.
 */
package com.vmware.vum.client.api;

import com.vmware.vim.binding.integrity.BaselineGroupManager;
import com.vmware.vim.binding.integrity.BaselineGroupManager.AssignedEntityGroup;
import com.vmware.vim.binding.integrity.BaselineGroupManager.BaselineGroupInfo;
import com.vmware.vim.binding.integrity.BaselineGroupManager.BaselineGroupSpec;
import com.vmware.vim.binding.integrity.BaselineInfo;
import com.vmware.vim.binding.integrity.BaselineManager;
import com.vmware.vim.binding.integrity.HostUpgradeBaselineSpec;
import com.vmware.vim.binding.integrity.SoftwareUpdateInfo.TargetType;
import com.vmware.vim.binding.integrity.UpgradeReleaseManager;
import com.vmware.vim.binding.integrity.fault.ConflictedBaselines;
import com.vmware.vim.binding.integrity.fault.InvalidObjectName;
import com.vmware.vim.binding.integrity.fault.TooManyBaselinegroups;
import com.vmware.vim.binding.vim.fault.AlreadyExists;
import com.vmware.vim.binding.vim.fault.ConcurrentAccess;
import com.vmware.vim.binding.vim.fault.NotFound;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fault.ManagedObjectNotFound;
import com.vmware.vise.data.query.ObjectReferenceService;
import com.vmware.vum.client.BaselineAttachedStatus;
import com.vmware.vum.client.BaselineContent;
import com.vmware.vum.client.OperationResult;
import com.vmware.vum.client.baselineGroups.BaselineGroupService;
import com.vmware.vum.client.baselineGroups.dto.BaselineGroupDetailsModel;
import com.vmware.vum.client.baselineGroups.dto.BaselineGroupModel;
import com.vmware.vum.client.baselineGroups.dto.BaselineGroupRemediationModel;
import com.vmware.vum.client.baselineGroups.dto.CreateAttachBaselineGroupSpec;
import com.vmware.vum.client.baselineGroups.dto.CreateBaselineGroupModel;
import com.vmware.vum.client.baselineGroups.dto.CreateBaselineGroupSpec;
import com.vmware.vum.client.baselines.BaselineService;
import com.vmware.vum.client.baselines.dto.BaselineModel;
import com.vmware.vum.client.baselines.dto.DetachBaselineSpec;
import com.vmware.vum.client.baselines.dto.DuplicateBaselineSpec;
import com.vmware.vum.client.compliance.HostComplianceService;
import com.vmware.vum.client.compliance.dto.AttachedBaselineGroupDetailsModel;
import com.vmware.vum.client.dto.ManagedEntityModel;
import com.vmware.vum.client.exceptions.UpdateManagerException;
import com.vmware.vum.client.firmware.FirmwareService;
import com.vmware.vum.client.firmware.dto.FirmwareUpdateModel;
import com.vmware.vum.client.images.ImageService;
import com.vmware.vum.client.remoting.VumService;
import com.vmware.vum.client.remoting.VumServiceProvider;
import com.vmware.vum.client.util.ManagedEntityModelsBuilder;
import com.vmware.vum.client.util.ObjectReferenceHelper;
import com.vmware.vum.client.util.VumApiUtil;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class BaselineGroupServiceImpl implements BaselineGroupService {

   private static final Log LOG = LogFactory.getLog(BaselineGroupServiceImpl.class);

   private final VumServiceProvider vumServiceProvider;
   private final ImageService imageService;

   private final HostComplianceService hostComplianceService;

   private final BaselineService baselineService;
   private final FirmwareService firmwareService;
   private final ObjectReferenceHelper objectReferenceHelper;

   /**
    * Package-private constructor that keeps the collaborating services and builds one
    * ObjectReferenceHelper, which every URI-based method reuses to turn object URIs into managed
    * object references.
    */
   BaselineGroupServiceImpl(
         VumServiceProvider vumServiceProvider,
         ImageService imageService,
         HostComplianceService hostComplianceService,
         BaselineService baselineService,
         FirmwareService firmwareService,
         ObjectReferenceService objectReferenceService) {
      this.vumServiceProvider = vumServiceProvider;
      this.imageService = imageService;
      this.hostComplianceService = hostComplianceService;
      this.baselineService = baselineService;
      this.firmwareService = firmwareService;
      objectReferenceHelper = new ObjectReferenceHelper(objectReferenceService);
   }

   @Override
   public List<BaselineGroupModel> getAllBaselineGroups(String nodeId) throws UpdateManagerException {
      // The server returns every group, but createBaselineGroupModels keeps only host baseline
      // groups, so other groups never reach the list.
      BaselineGroupManager baselineGroupManager = getBaselineGroupManager(nodeId);
      BaselineGroupInfo[] baselineGroupInfos = baselineGroupManager.getBaselinegroup();
      return createBaselineGroupModels(baselineGroupInfos);
   }

   @Override
   public BaselineGroupRemediationModel[] getBaselineGroupRemediationModels(String nodeId, int[] baselineGroupIds)
           throws UpdateManagerException {
      final VumService vumService = vumServiceProvider.getService(nodeId);
      final BaselineManager baselineManager = vumService.getBaselineManager();
      final UpgradeReleaseManager releaseManager = vumService.getReleaseManager();
      final BaselineGroupManager baselineGroupManager = getBaselineGroupManager(nodeId);

      // All requested groups are fetched in one call. A group with no baselines, or whose
      // baselines the server does not return, keeps containsFirmwareBaseline and imageTitle at the
      // model's defaults.
      final BaselineGroupInfo[] infos = baselineGroupManager.get(baselineGroupIds);
      return Arrays.stream(infos)
              .map(info -> {
                 final BaselineGroupRemediationModel model = createBaselineGroupModel(info,
                         BaselineGroupRemediationModel.class);
                 model.baselineIds = info.baseline;
                 if (info.baseline == null || info.baseline.length == 0) {
                    return model;
                 }

                 BaselineInfo[] baselineInfos = baselineManager.get(info.baseline);
                 if (baselineInfos == null || baselineInfos.length == 0) {
                    return model;
                 }

                 // True when at least one member baseline has FIRMWARE content.
                 model.containsFirmwareBaseline = Arrays.stream(baselineInfos).anyMatch(
                         baseline -> VumApiUtil.getBaselineContent(baseline) == BaselineContent.FIRMWARE);
                 // Takes the first IMAGE baseline, reads upgradeReleaseKey from its
                 // HostUpgradeBaselineSpec, and looks that release up for its display name. The
                 // title is null when the group has no image baseline.
                 model.imageTitle = Arrays.stream(baselineInfos)
                         .filter(baseline -> VumApiUtil.getBaselineContent(baseline) == BaselineContent.IMAGE)
                         .findFirst()
                         .map(image -> {
                            final String key = ((HostUpgradeBaselineSpec) image.spec).upgradeReleaseKey;
                            return releaseManager.getUpgradeRelease(key).displayName;
                         }).orElse(null);

                 return model;
              }).toArray(BaselineGroupRemediationModel[]::new);
   }

   @Override
   public BaselineAttachedStatus validateDelete(String nodeId, int baselineGroupId) throws UpdateManagerException {
      // The group counts as attached as soon as any returned assignment lists at least one entity.
      // A null result, or assignments whose entity arrays are all empty, give NONE.
      BaselineGroupManager baselineGroupManager = getBaselineGroupManager(nodeId);
      AssignedEntityGroup[] baselinesAssignments = baselineGroupManager.queryAssignedEntity(
               new int[]{baselineGroupId});
      if (baselinesAssignments != null) {
         for (AssignedEntityGroup baselineAssignment : baselinesAssignments) {
            if ((baselineAssignment.entity != null) && (baselineAssignment.entity.length > 0)) {
               return BaselineAttachedStatus.ATTACHED;
            }
         }
      }

      return BaselineAttachedStatus.NONE;
   }

   @Override
   public OperationResult delete(String nodeId, int baselineGroupId) throws UpdateManagerException {
      OperationResult result = new OperationResult();
      try {
         // Only NotFound becomes a failed result. An UpdateManagerException thrown while resolving
         // the manager is not caught and goes to the caller.
         BaselineGroupManager baselineGroupManager = getBaselineGroupManager(nodeId);
         baselineGroupManager.delete(baselineGroupId);
         result.setSuccess(true);
      } catch (NotFound e) {
         result.setSuccess(false);
         result.setErrorMessage(e.getLocalizedMessage());
         LOG.error("Error while deleting baseline group", e);
      }
      return result;
   }

   @Override
   public OperationResult create(String nodeId, CreateBaselineGroupSpec spec) throws UpdateManagerException {
      OperationResult result = new OperationResult();
      BaselineGroupManager baselineGroupManager = getBaselineGroupManager(nodeId);

      BaselineGroupSpec createSpec = new BaselineGroupSpec();
      createSpec.name = spec.name;
      createSpec.description = spec.description;
      // Groups created here always target hosts, and the baseline ids are ordered upgrade first,
      // then patches, then extensions.
      createSpec.targetType = TargetType.HOST.toString();
      createSpec.baseline = getBaselineIds(spec);
      try {
         baselineGroupManager.create(createSpec);
         result.setSuccess(true);
      } catch (AlreadyExists | InvalidObjectName | ConflictedBaselines | TooManyBaselinegroups e) {
         LOG.error("Unable to create baseline group " + spec.name, e);

         result.setSuccess(false);
         result.setErrorMessage(e.getLocalizedMessage());
      }
      return result;
   }

   @Override
   public OperationResult createAndAttachBaselineGroup(CreateAttachBaselineGroupSpec spec)
           throws UpdateManagerException {
      OperationResult result = new OperationResult();
      // The context object URI serves two purposes: it chooses the server and it names the entity
      // the new group is attached to.
      final ManagedObjectReference contextObject = objectReferenceHelper.getReference(spec.contextObjectUri);

      BaselineGroupSpec createSpec = new BaselineGroupSpec();
      createSpec.name = spec.name;
      createSpec.description = spec.description;
      createSpec.targetType = TargetType.HOST.toString();
      createSpec.baseline = getBaselineIds(spec);
      try {
         final BaselineGroupManager baselineGroupManager = getBaselineGroupManager(contextObject);
         final int baselineGroupId = baselineGroupManager.create(createSpec);
         final int[] baselineGroupIds = new int[]{baselineGroupId};
         // The attach uses the id that create just returned. If it throws NotFound, the group
         // already exists on the server, yet the result reports failure.
         baselineGroupManager.assignToEntity(contextObject, baselineGroupIds);
         result.setSuccess(true);
      } catch (AlreadyExists | InvalidObjectName | ConflictedBaselines | TooManyBaselinegroups e) {
         LOG.error("Unable to create baseline group " + spec.name, e);

         result.setSuccess(false);
         result.setErrorMessage(e.getLocalizedMessage());
      } catch (NotFound e) {
         LOG.error("Error while attaching baseline group", e);
         result.setSuccess(false);
         result.setErrorMessage(e.getLocalizedMessage());
      }
      return result;
   }

   @Override
   public OperationResult update(String nodeId, int baselineGroupId, CreateBaselineGroupSpec spec)
           throws UpdateManagerException {
      OperationResult result = new OperationResult();
      // Works as read-modify-write. The current record is fetched, and only its name, description
      // and baselines are overwritten, so every other field of the record is sent back unchanged
      // through set. A missing group throws instead of returning a failed result.
      BaselineGroupManager baselineGroupManager = vumServiceProvider.getService(nodeId).getBaselineGroupManager();

      BaselineGroupInfo[] infos = baselineGroupManager.get(new int[]{baselineGroupId});
      if (infos == null || infos.length == 0) {
         throw new UpdateManagerException("Baseline group with ID " + baselineGroupId + " not found.");
      }

      BaselineGroupInfo info = infos[0];
      info.name = spec.name;
      info.description = spec.description;
      info.baseline = getBaselineIds(spec);
      try {
         baselineGroupManager.set(info);
         result.setSuccess(true);
      } catch (NotFound | ConcurrentAccess | InvalidObjectName | AlreadyExists | ConflictedBaselines e) {
         LOG.error("Unable to update baseline group with id " + baselineGroupId, e);

         result.setSuccess(false);
         result.setErrorMessage(e.getLocalizedMessage());
      }
      return result;
   }

   @Override
   public CreateBaselineGroupModel getDefinitionDetails(String nodeId, int baselineGroupId) throws
           UpdateManagerException {
      VumService vumService = vumServiceProvider.getService(nodeId);
      BaselineGroupManager baselineGroupManager = vumService.getBaselineGroupManager();
      // Rebuilds the create-form model from an existing group, so the edit form can be filled in.
      // A missing group throws.
      BaselineGroupInfo[] groupInfos = baselineGroupManager.get(new int[]{baselineGroupId});
      if (groupInfos == null || groupInfos.length == 0) {
         throw new UpdateManagerException("No baseline groups on update manager server");
      }

      CreateBaselineGroupModel result = new CreateBaselineGroupModel();
      BaselineGroupInfo groupInfo = groupInfos[0];
      result.name = groupInfo.name;
      result.description = groupInfo.description;
      result.contentVersions = VumApiUtil.getBaselineContentVersions(groupInfo);

      // An empty group returns with name, description and content versions set, and the id lists
      // left null.
      if (groupInfo.baseline == null || groupInfo.baseline.length == 0) {
         return result;
      }

      result.patchBaselineIds = new ArrayList<>();
      result.extensionBaselineIds = new ArrayList<>();
      BaselineManager baselineManager = vumService.getBaselineManager();
      BaselineInfo[] baselineInfos = baselineManager.get(groupInfo.baseline);
      for (BaselineInfo baselineInfo : baselineInfos) {
         BaselineContent baselineContent = VumApiUtil.getBaselineContent(baselineInfo);
         // An IMAGE baseline sets the single upgradeBaselineId, so a later image overwrites an
         // earlier one. PATCH and EXTENSION ids are collected into lists, and any other content
         // kind is skipped.
         switch (baselineContent) {
         case IMAGE: result.upgradeBaselineId = baselineInfo.key; break;
         case PATCH: result.patchBaselineIds.add(baselineInfo.key); break;
         case EXTENSION: result.extensionBaselineIds.add(baselineInfo.key); break;
         }
      }

      return result;
   }

   @Override
   public boolean validateName(String nodeId, String baselineGroupName) throws UpdateManagerException {
      // Returns true when no existing group has the same name ignoring case. For example, "Hosts"
      // clashes with an existing "HOSTS". When the server has no groups, any name passes.
      BaselineGroupManager baselineGroupManager = getBaselineGroupManager(nodeId);
      BaselineGroupInfo[] allBaselineGroups = baselineGroupManager.getBaselinegroup();
      if (allBaselineGroups == null || allBaselineGroups.length == 0) {
         return true;
      }

      for (BaselineGroupInfo baselineGroup : allBaselineGroups) {
         if (baselineGroup.name.equalsIgnoreCase(baselineGroupName)) {
            return false;
         }
      }

      return true;
   }

   @Override
   public OperationResult duplicate(String nodeId, int baselineGroupId, DuplicateBaselineSpec spec)
           throws UpdateManagerException {
      OperationResult result = new OperationResult();
      BaselineGroupManager baselineGroupManager = getBaselineGroupManager(nodeId);
      try {
         // The fetched record, with only its name replaced, is passed to create. Its description,
         // target type and baselines therefore carry over into the copy.
         BaselineGroupInfo[] baselineGroupInfos = baselineGroupManager.get(new int[]{baselineGroupId});
         BaselineGroupInfo baselineGroupInfo = baselineGroupInfos[0];
         baselineGroupInfo.name = spec.name;
         baselineGroupManager.create(baselineGroupInfo);
         result.setSuccess(true);
      } catch (InvalidObjectName | AlreadyExists | TooManyBaselinegroups | ConflictedBaselines e) {
         LOG.error("Error while duplicating baseline group", e);
         result.setSuccess(false);
         result.setErrorMessage(e.getLocalizedMessage());
      }
      return result;
   }

   @Override
   public BaselineGroupDetailsModel getDetails(String nodeId, int baselineGroupId)
           throws UpdateManagerException {
      BaselineGroupDetailsBuilder detailsBuilder = new BaselineGroupDetailsBuilder();
      // The builder is given the services, the group id and the node id, and its build step
      // performs the lookups and assembles the model.
      return detailsBuilder.addVumServiceProvider(vumServiceProvider)
              .addImageService(imageService)
              .addBaselineService(baselineService)
              .addBaselineGroupId(baselineGroupId)
              .addNodeId(nodeId)
              .build();
   }

   @Override
   public AttachedBaselineGroupDetailsModel getDetailsForHost(String objectUri, int baselineGroupId) throws
           UpdateManagerException {
      // The URI must resolve to a reference before the server can be chosen. A null reference
      // throws, with the URI included in the message.
      final ManagedObjectReference mor = objectReferenceHelper.getReference(objectUri);

      if (mor == null) {
         throw new UpdateManagerException(String.format("No object found for objectUri=%s", objectUri));
      }

      AttachedBaselineGroupDetailsBuilder detailsBuilder = new AttachedBaselineGroupDetailsBuilder();
      return detailsBuilder.setVumService(vumServiceProvider.getService(mor))
              .setImageService(imageService)
              .setHostComplianeService(hostComplianceService)
              .setBaselineGroupId(baselineGroupId)
              .setObjectId(objectUri)
              .build();
   }

   @Override
   public List<ManagedEntityModel> getAssignedEntities(String contextObjectUri, int baselineGroupId) throws
           UpdateManagerException {
      final ManagedObjectReference contextObject = objectReferenceHelper
              .getReference(contextObjectUri);
      final BaselineGroupManager baselineGroupManager = vumServiceProvider
              .getService(contextObject)
              .getBaselineGroupManager();

      ArrayList<ManagedEntityModel> result = new ArrayList<ManagedEntityModel>();
      final AssignedEntityGroup[] assignedEntities = baselineGroupManager.queryAssignedEntity(
              new int[]{baselineGroupId});
      // The query asks for a single group id, so only the first AssignedEntityGroup is read. An
      // empty or null answer gives an empty list.
      if (assignedEntities == null || assignedEntities.length == 0) {
         return result;
      }

      return new ManagedEntityModelsBuilder()
              .setObjectReferenceHelper(objectReferenceHelper)
              .setEntityReferences(assignedEntities[0].entity)
              .setServerGuid(contextObject.getServerGuid())
              .build();
   }

   @Override
   public OperationResult detach(DetachBaselineSpec spec) throws UpdateManagerException {
      final OperationResult result = new OperationResult();

      final List<ManagedObjectReference> entityRefs = new ArrayList<>();
      // Every entity id is resolved before any removal starts.
      for (String entityId : spec.entityIds) {
         entityRefs.add(objectReferenceHelper.getReference(entityId));
      }

      // The manager comes from the server that owns the first entity, and that one manager is used
      // for all entities. An empty entity list makes get(0) throw.
      BaselineGroupManager baselineGroupManager = vumServiceProvider
              .getService(entityRefs.get(0))
              .getBaselineGroupManager();
      // spec.baselineId is used here as the id of the baseline group to remove.
      final int[] baselineIds = new int[]{spec.baselineId};
      try {
         // Removals are made one entity at a time. A ManagedObjectNotFound stops the loop, which
         // leaves earlier entities already detached and later ones untouched, and the result is
         // reported as a failure.
         for (ManagedObjectReference entityRef : entityRefs) {
            baselineGroupManager.removeFromEntity(entityRef, baselineIds);
         }
         result.setSuccess(true);
      } catch (ManagedObjectNotFound notFoundException) {
         LOG.error("Failed to detach baseline group from entities.", notFoundException);
         result.setSuccess(false);
         result.setErrorMessage(notFoundException.getLocalizedMessage());
      }
      return result;
   }

   @Override
   public List<FirmwareUpdateModel> getFirmwareDetails(String nodeId, int baselineGroupId)
           throws UpdateManagerException {
      VumService vumService = vumServiceProvider.getService(nodeId);
      BaselineGroupManager baselineGroupManager = vumService.getBaselineGroupManager();
      BaselineGroupInfo[] groupInfos = baselineGroupManager.get(new int[] {baselineGroupId});
      // A missing group or a group with no baselines throws instead of returning an empty list.
      if (groupInfos == null || groupInfos.length == 0) {
         throw new UpdateManagerException("No baseline groups on update manager server");
      }

      BaselineGroupInfo groupInfo = groupInfos[0];
      if (groupInfo.baseline == null || groupInfo.baseline.length == 0) {
         throw new UpdateManagerException("Baseline group is empty!");
      }

      BaselineManager baselineManager = vumService.getBaselineManager();
      // Uses the first FIRMWARE baseline in the group. If the group has none, Optional.get throws
      // NoSuchElementException.
      BaselineInfo firmwareBaseline = Arrays.stream(baselineManager.get(groupInfo.baseline))
              .filter(b -> BaselineContent.FIRMWARE == VumApiUtil.getBaselineContent(b))
              .findFirst()
              .get();

      // The firmware service loads the updates for that baseline's key on the same node.
      return firmwareService.getBaselineFirmwareUpdates(nodeId, firmwareBaseline.key);
   }

   @Override
   public List<FirmwareUpdateModel> getFirmwareDetailsForHost(String objectId, int baselineGroupId) throws
           UpdateManagerException {
      // Only objectId is passed on, so baselineGroupId has no effect on the result.
      return firmwareService.getBaselineFirmwareUpdatesForHost(objectId);
   }

   @Override
   public List<Integer> getFirmwareBaselines(String contextObjectUri, int baselineGroupId) throws
           UpdateManagerException {
      VumService vumService = vumServiceProvider.getService(objectReferenceHelper.getReference(contextObjectUri));
      BaselineGroupManager groupManager = vumService.getBaselineGroupManager();
      BaselineGroupInfo[] groupInfos = groupManager.get(new int[] {baselineGroupId});
      BaselineGroupInfo group = (groupInfos == null || groupInfos.length <= 0) ? null : groupInfos[0];
      // The result is an empty list when the group is missing, has no baselines, or is not a vSAN
      // group according to VumApiUtil.
      if (group == null || group.baseline == null || group.baseline.length <= 0 || !VumApiUtil.isVsanBaselineGroup(group)) {
         return Collections.emptyList();
      }

      BaselineManager baselineManager = vumService.getBaselineManager();
      BaselineInfo[] baselineInfos = baselineManager.get(group.baseline);
      if (baselineInfos == null || baselineInfos.length <= 0) {
         return Collections.emptyList();
      }

      // Returns the keys of the member baselines that VumApiUtil treats as firmware, in the order
      // the server returned them.
      return Arrays.stream(baselineInfos).filter(VumApiUtil::isFirmwareBaseline).map(info -> info.key).collect(Collectors.toList());
   }

   private List<BaselineGroupModel> createBaselineGroupModels(
         BaselineGroupInfo[] baselineGroupInfos) {
      List<BaselineGroupModel> baselineGroups = new ArrayList<BaselineGroupModel>();
      // A null or empty input gives an empty, modifiable list.
      if (baselineGroupInfos == null || baselineGroupInfos.length < 1) {
         return baselineGroups;
      }
      for (BaselineGroupInfo baselineGroupInfo : baselineGroupInfos) {
         if (VumApiUtil.isHostBaselineGroup(baselineGroupInfo)) {
            baselineGroups.add(createBaselineGroupModel(baselineGroupInfo, BaselineGroupModel.class));
         }
      }
      return baselineGroups;
   }

   /**
    * Creates the model by reflection, so the same field filling serves both BaselineGroupModel and
    * BaselineGroupRemediationModel. The class needs a public no-argument constructor, otherwise
    * the error is logged and rethrown as a RuntimeException.
    */
   private <T extends BaselineModel> T createBaselineGroupModel(BaselineGroupInfo baselineGroupInfo, Class<T>
           clazz) {
      T baselineGroup = null;
      try {
         baselineGroup = clazz.getConstructor().newInstance();
      } catch (InstantiationException | InvocationTargetException | IllegalAccessException |
              NoSuchMethodException e) {
         LOG.error("BaselineModel subclass should have a public empty constructor");
         LOG.error(e);
         throw new RuntimeException(e);
      }

      baselineGroup.name = baselineGroupInfo.name;
      baselineGroup.id = baselineGroupInfo.key;
      baselineGroup.type = VumApiUtil.getBaselineType(baselineGroupInfo);
      // Content is always GROUP for these models, whatever baselines the group holds.
      baselineGroup.content = BaselineContent.GROUP;
      baselineGroup.contentVersions = VumApiUtil.getBaselineContentVersions(baselineGroupInfo);
      // lastModified keeps its default when the server sends no update time.
      if (baselineGroupInfo.lastUpdateTime != null) {
         baselineGroup.lastModified = baselineGroupInfo.lastUpdateTime.getTime();
      }
      return baselineGroup;
   }

   /**
    * Resolves the manager of the server chosen by node id.
    */
   private BaselineGroupManager getBaselineGroupManager(String nodeId) throws UpdateManagerException {
      VumService vumService = vumServiceProvider.getService(nodeId);
      return vumService.getBaselineGroupManager();
   }

   /**
    * Resolves the manager of the server that owns the given managed object reference.
    */
   private BaselineGroupManager getBaselineGroupManager(ManagedObjectReference ref) throws UpdateManagerException {
      VumService vumService = vumServiceProvider.getService(ref);
      return vumService.getBaselineGroupManager();
   }

   /**
    * Builds the id array in this order: upgrade baseline, then patch baselines, then extension
    * baselines. Null or empty parts are skipped, and duplicates are kept. For example, upgrade 5,
    * patches [7, 9] and null extensions give [5, 7, 9].
    */
   private static int[] getBaselineIds(CreateBaselineGroupSpec createSpec) {
      List<Integer> baselines = new ArrayList<Integer>();
      if (createSpec.upgradeBaselineId != null) {
         baselines.add(createSpec.upgradeBaselineId);
      }
      if (createSpec.patchBaselineIds != null && !createSpec.patchBaselineIds.isEmpty()) {
         baselines.addAll(createSpec.patchBaselineIds);
      }
      if (createSpec.extensionBaselineIds != null && !createSpec.extensionBaselineIds.isEmpty()) {
         baselines.addAll(createSpec.extensionBaselineIds);
      }

      // Each Integer is unboxed here, so a null element inside one of the lists would throw
      // NullPointerException.
      return baselines.stream().mapToInt(i -> i).toArray();
   }
}
