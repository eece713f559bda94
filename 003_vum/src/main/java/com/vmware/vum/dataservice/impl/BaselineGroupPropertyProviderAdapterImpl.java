/*
 * Serves Update Manager baseline group data to the client data layer. Each public method turns a
 * reference URI into a server GUID, gets that server's BaselineGroupManager through the update
 * manager service provider, and converts the raw group records into model objects. The injected
 * baseline provider supplies the baseline details for the groups. getGroupsForAttachment and
 * getBaselineGroups filter the groups by target type and attachment state. getAssignedEntity also
 * uses the query executor, so setQueryExecutor must be called before it.
 */
package com.vmware.vum.dataservice.impl;

import com.vmware.vim.binding.integrity.BaselineGroupManager;
import com.vmware.vim.binding.integrity.BaselineInfo;
import com.vmware.vim.binding.integrity.SoftwareUpdateInfo;
import com.vmware.vim.binding.integrity.VcIntegrity;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.type;
import com.vmware.vise.data.query.util.QueryExecutor;
import com.vmware.vise.util.ArrayUtil;
import com.vmware.vum.Utils;
import com.vmware.vum.VumRefUtil;
import com.vmware.vum.client.adapters.updatemanager.UpdateManagerService;
import com.vmware.vum.client.adapters.updatemanager.UpdateManagerServiceProvider;
import com.vmware.vum.model.BaselineData;
import com.vmware.vum.model.BaselineGroupData;
import com.vmware.vum.model.ManagedEntityData;
import com.vmware.vum.model.baseline.CreateBaselineGroupSpec;
import com.vmware.vum.model.faults.ObjectNotFoundFault;
import com.vmware.vum.util.BaselineUtil;
import com.vmware.vum.util.VumUtil;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Implementation for the baseline group property provider adapter.
 */
public class BaselineGroupPropertyProviderAdapterImpl extends BasePropertyProviderAdapterImpl {

   /**
    * Turns baseline ids into BaselineData or BaselineInfo for the groups built here. It is set
    * only by the constructor.
    */
   private final BaselinePropertyProviderAdapterImpl _baselinePropertyProvider;
   /**
    * Injected after construction and null until setQueryExecutor runs. getAssignedEntity
    * dereferences it without a check, so calling that method first throws a NullPointerException.
    */
   private QueryExecutor _queryExecutor;

   public void setQueryExecutor(final QueryExecutor queryExecutor) {
      _queryExecutor = queryExecutor;
   }


   /**
    * The service provider goes to the base class, which hands it back through
    * getUpdateManagerServiceProvider for every per-server lookup below.
    */
   public BaselineGroupPropertyProviderAdapterImpl(UpdateManagerServiceProvider updateManagerServiceProvider,
                                                   BaselinePropertyProviderAdapterImpl baselinePropertyProvider) {
      super(updateManagerServiceProvider);
      _baselinePropertyProvider = baselinePropertyProvider;
   }

   /**
    * Computes the list of {@link BaselineGroupData} objects which are compatible with a particular entity.
    *
    * @param baselineGroupManagerRef a registered reference to a baseline group manager.
    * @param entity selected entity.
    * @return list of {@link BaselineGroupData} objects compatible with a particular entity.
    */
   @type("vum:BaselineGroupManager")
   public BaselineGroupData[] getGroupsForAttachment(final URI baselineGroupManagerRef,
                                                     final ManagedObjectReference entity) throws URISyntaxException,
                                                                                         Exception {
      List<BaselineGroupData> result = new ArrayList<BaselineGroupData>();
      BaselineGroupManager baselineGroupManager = getBaselineGroupManager(baselineGroupManagerRef);
      BaselineGroupManager.BaselineGroupInfo[] allBaselineGroups = baselineGroupManager.getBaselinegroup();
      // getAttachedGroups resolves the same manager again from the same reference and returns the
      // group ids already attached to the entity.
      HashSet<Integer> attachedBaselineGroupIds = getAttachedGroups(baselineGroupManagerRef, entity);

      // This GUID is stamped on each returned group and is also the server key used to look up its
      // baselines.
      String vCServerReference = VumRefUtil.getServerGuid(baselineGroupManagerRef);
      boolean isHost = Utils.isHostType(entity);
      boolean isVM = Utils.isVmType(entity);

      for (int i = 0; i < allBaselineGroups.length; i++) {
         BaselineGroupManager.BaselineGroupInfo baselineGroup = allBaselineGroups[i];

         // Groups already attached to the entity are skipped, so the result only offers new
         // attachments.
         if (!attachedBaselineGroupIds.contains(baselineGroup.key)) {
            // An entity that is neither host nor VM keeps this true, so every unattached group
            // passes. A host accepts only HOST groups and a VM only VM groups; VA groups are not
            // offered for a VM here, unlike getBaselineGroups.
            boolean isValidEntity = true;
            if (isHost) {
               isValidEntity = baselineGroup.targetType.equals(SoftwareUpdateInfo.TargetType.HOST.name());
            }
            if (isVM) {
               isValidEntity = isValidEntity
                  && baselineGroup.targetType.equals(SoftwareUpdateInfo.TargetType.VM.name());
            }
            if (isValidEntity) {
               BaselineGroupData group =
                  BaselineUtil.newBaselineGroupData(baselineGroup, vCServerReference);
               // Baselines are fetched with a separate provider call for each accepted group.
               group.baselines =
                  _baselinePropertyProvider.getBaselinesForIDs(vCServerReference, baselineGroup.baseline);
               result.add(group);
            }
         }
      }

      return ArrayUtil.toArray(result, BaselineGroupData.class);
   }

   /**
    * Retrieves the assigned entity which are compatible with a particular baseline group ID managed by a vCenter Server system.
    *
    * @param baselineGroupManagerRef managed object reference of the type BaselineGroupManager
    *     of the vCenter server system which manages the baseline group.
    * @param id identifier of the baseline group.
    * @return assigned managed object reference compatible with a particular baseline group.
    */
   @type("vum:BaselineGroupManager")
   public ManagedEntityData[] getAssignedEntity(final URI baselineGroupManagerRef,
                                                final int id) throws Exception {
      BaselineGroupManager baselineGroupManager = getBaselineGroupManager(baselineGroupManagerRef);

      // Only one id is queried, so at most the first returned group is relevant.
      BaselineGroupManager.AssignedEntityGroup[] assignedEntityGroups =
         baselineGroupManager.queryAssignedEntity(new int[] {id});
      // No match yields null rather than an empty array, so callers must handle null.
      if (assignedEntityGroups == null || assignedEntityGroups.length <= 0) {
         return null;
      }

      ManagedObjectReference[] entities = assignedEntityGroups[0].entity;
      ManagedEntityData[] result = new ManagedEntityData[entities.length];
      String server = VumRefUtil.getServerGuid(baselineGroupManagerRef);
      // set the server name of the mor
      for (int i = 0; i < entities.length; i++) {
         ManagedObjectReference mor = entities[i];
         // The element is replaced in place so that the same array passed to the query executor
         // below holds the references carrying the server GUID.
         entities[i] =
            new ManagedObjectReference(mor.getType(), mor.getValue(), server);
         ManagedEntityData data = new ManagedEntityData();
         data.managedEntity = entities[i];
         result[i] = data;
      }

      // fetch names and icon ids through the query executor
      PropertyValue[] entityNamesAndIconIds =
         _queryExecutor.getProperties(entities,
                       new String[] { "name",
                                      "primaryIconId" });
      // iterate on the results obtained from the query executor
      for (ManagedEntityData resultData : result) {
         // Matching compares only the reference value, not its type or server. The cost is
         // entities times property values, for example 3 entities with 6 values gives 18
         // comparisons.
         for (PropertyValue pv : entityNamesAndIconIds) {
            if (resultData.managedEntity.getValue().equals(
               ((ManagedObjectReference) pv.resourceObject).getValue())) {
               // Other property names are ignored. An entity with no matching value keeps a null
               // name or icon id.
               if (pv.propertyName.equals("name")) {
                  resultData.name = (String) pv.value;
               } else if (pv.propertyName.equals("primaryIconId")) {
                  resultData.primaryIconId = (String) pv.value;
               }
            }
         }
      }
      return result;
   }

   /**
    * Retrieves the list of baseline group managed object references.
    *
    * @param reference a registered reference to a vcIntegrity object.
    * @param targetType Type of the target (host/vm).
    * @return list of {@link BaselineGroupData} objects.
    */
   @type("vum:VcIntegrity")
   public BaselineGroupData[] getBaselineGroups(final URI reference,
                                                final SoftwareUpdateInfo.TargetType targetType) throws URISyntaxException,
                                                                            Exception {
      // Null is rejected up front because targetType.name() is called in the filter loop.
      if (targetType == null) {
         throw new IllegalArgumentException("targetType cannot be null");
      }
      String vim25Guid = VumRefUtil.getServerGuid(reference);
      UpdateManagerService vumService = getUpdateManagerServiceProvider().getService(vim25Guid);
      BaselineGroupManager baselineGroupManager = vumService.getBaselineGroupManager();

      BaselineGroupManager.BaselineGroupInfo[] baselineGroups = baselineGroupManager.getBaselinegroup();
      // No groups gives an empty array, not null.
      if (ArrayUtil.isNullOrEmpty(baselineGroups)) {
         return new BaselineGroupData[0];
      }
      // Baseline ids from all groups are merged so that every baseline is fetched in one provider
      // call instead of one call per group.
      int[] baselineIds = collectBaselineIds(baselineGroups);
      BaselineData[] allBaselinesData = _baselinePropertyProvider.getBaselinesForIDs(vim25Guid, baselineIds);

      List<BaselineGroupData> result = new ArrayList<BaselineGroupData>();

      for (BaselineGroupManager.BaselineGroupInfo baselineGroup : baselineGroups) {
         String bgtt = baselineGroup.targetType;
         // A group matches when its target type string equals the requested name. A VM request
         // also takes VA groups. For example, a VM request over groups typed HOST, VM and VA
         // returns the VM and VA groups.
         if (targetType.name().equals(bgtt)
             || (targetType.equals(SoftwareUpdateInfo.TargetType.VM) && SoftwareUpdateInfo.TargetType.VA.name()
                .equals(bgtt))) {
            // Every group is given the full fetched baseline set together with its own record.
            result.add(BaselineUtil.newBaselineGroupData(baselineGroup, vim25Guid, allBaselinesData));
         }
      }
      return ArrayUtil.toArray(result, BaselineGroupData.class);
   }

   /**
    * Retrieves the CreateBaselineGroupSpec object filled with the initial values of the BaselineGroup.
    *
    * @param baselineGroup A registered reference to the BaselineGroup object.
    * @return The CreateBaselineGroupSpec for the BaselineGroup.
    */
   @type("vum:BaselineGroup")
   public CreateBaselineGroupSpec getCreationSpec(final URI baselineGroup) throws Exception {
      // A null reference is rejected before any GUID or id is parsed from it.
      if (baselineGroup == null) {
         throw new IllegalArgumentException("baselineGroup cannot be null");
      }

      String vim25Guid = VumRefUtil.getServerGuid(baselineGroup);

      UpdateManagerService vumService = getUpdateManagerServiceProvider().getService(vim25Guid);
      // The reference value must be the decimal group id. A non-numeric value makes
      // Integer.parseInt throw NumberFormatException.
      int baselineGroupId = Integer.parseInt(VumRefUtil.getValue(baselineGroup));
      BaselineGroupManager baselineGroupManager = vumService.getBaselineGroupManager();

      BaselineGroupManager.BaselineGroupInfo[] baselineGroups = baselineGroupManager.get(new int[] {baselineGroupId});
      // An unknown id raises ObjectNotFoundFault, with a localized message built from the
      // reference string.
      if (ArrayUtil.isNullOrEmpty(baselineGroups)) {
         throw new ObjectNotFoundFault(VumUtil.getLocalizedMessage(ObjectNotFoundFault.class,
                                                                   baselineGroup.toString()));
      }
      BaselineGroupManager.BaselineGroupInfo baselineGroupInfo = baselineGroups[0];
      CreateBaselineGroupSpec result = new CreateBaselineGroupSpec();
      // The spec points at the VcIntegrity object of the same server GUID, not at the group
      // itself.
      result.server = VumRefUtil.newReference(VcIntegrity.class, vim25Guid);
      // valueOf throws IllegalArgumentException if the stored target type string is not a
      // TargetType constant name.
      result.targetType = SoftwareUpdateInfo.TargetType.valueOf(baselineGroupInfo.targetType);
      result.name = baselineGroupInfo.name;
      result.description = baselineGroupInfo.description;

      // A group with no baselines returns early, leaving the three baseline id arrays unset.
      if (Utils.isNullOrEmpty(baselineGroupInfo.baseline)) {
         return result;
      }

      BaselineInfo[] baselines = _baselinePropertyProvider.getBaselineInfos(vim25Guid, baselineGroupInfo.baseline);
      List<Integer> patchBaselines = new ArrayList<Integer>();
      List<Integer> upgradeBaselines = new ArrayList<Integer>();
      List<Integer> extensionBaselines = new ArrayList<Integer>();

      // Each baseline goes into the first kind it matches, checked in the order patch, upgrade,
      // extension. A baseline matching none of them is left out of the spec.
      for (BaselineInfo binfo : ArrayUtil.toSafe(baselines, BaselineInfo.class)) {
         if (BaselineUtil.isPatchBaseline(binfo)) {
            patchBaselines.add(binfo.key);
         } else if (BaselineUtil.isUpgradeBaseline(binfo)) {
            upgradeBaselines.add(binfo.key);
         } else if (BaselineUtil.isExtensionBaseline(binfo)) {
            extensionBaselines.add(binfo.key);
         }
      }

      // The lists become int arrays in the order the provider returned the baselines.
      result.patchBaselines = Utils.toIntArray(patchBaselines);
      result.upgradeBaselines = Utils.toIntArray(upgradeBaselines);
      result.extensionBaselines = Utils.toIntArray(extensionBaselines);
      return result;
   }

   /**
    * Computes the list of baseline group objects of Update Manager.
    *
    * @param reference a registered reference to a baseline group manager object.
    * @param ids an array of baseline group ids.
    * @return an array of baseline group objects.
    */
   public BaselineGroupManager.BaselineGroupInfo[] getBaselineGroupsForIds(final URI reference,
                                                                           final Object[] ids) throws URISyntaxException,
                                                                                              Exception {
      // The raw manager records are returned without conversion to model objects.
      BaselineGroupManager groupsManager = getBaselineGroupManager(reference);
      // The generic ids from the data layer are converted to the int ids that the manager's get
      // call takes.
      int[] groupIds = Utils.convertObjectArrayToIntArray(ids);
      return groupsManager.get(groupIds);
   }

   private BaselineGroupManager getBaselineGroupManager(URI baselineGroupManagerRef) throws URISyntaxException, Exception {
      // The server GUID in the reference selects which Update Manager service answers, so
      // references from different servers reach different managers.
      UpdateManagerService vumService = getUpdateManagerServiceProvider().getService(VumRefUtil.getServerGuid(baselineGroupManagerRef));
      return vumService.getBaselineGroupManager();
   }

   /**
    * Helper to retrieve the group IDs from the targetBaselineGroup of a particular entity.
    *
    * @param baselineManagerRef registered reference for baseline manager.
    * @param entity managed object reference.
    * @return A set of group Ids.
    */
   private HashSet<Integer> getAttachedGroups(final URI baselineManagerRef,
                                              final ManagedObjectReference entity) throws URISyntaxException,
                                                                                  Exception {
      BaselineGroupManager baselineGroupManager = getBaselineGroupManager(baselineManagerRef);
      // A null answer or null groupId entries add nothing, so an entity with no attachments gets
      // an empty set.
      BaselineGroupManager.TargetBaselineGroup[] attachedBaselineGroups =
         baselineGroupManager.queryForEntity(entity, false, false);
      HashSet<Integer> attachedBaselineGroupIds = new HashSet<Integer>();

      if (attachedBaselineGroups != null) {
         for (int i = 0; i < attachedBaselineGroups.length; i++) {

            if (attachedBaselineGroups[i].groupId != null) {
               // Ids from all returned entries are merged into one set, and any id listed twice
               // appears only once.
               attachedBaselineGroupIds.addAll(Utils.intArrayToIntegerArrayList(
				attachedBaselineGroups[i].groupId));
            }
         }
      }

      return attachedBaselineGroupIds;
   }

   private int[] collectBaselineIds(BaselineGroupManager.BaselineGroupInfo[] baselineGroups) {
      // The set removes baselines shared between groups. For example, groups {1,2} and {2,3} give
      // {1,2,3}, in no fixed order.
      Set<Integer> result = new HashSet<Integer>();
      for (BaselineGroupManager.BaselineGroupInfo group : ArrayUtil.toSafe(baselineGroups,
                                                                           BaselineGroupManager.BaselineGroupInfo.class)) {
         // Groups with a null or empty baseline array add no ids.
         if (group.baseline != null && group.baseline.length != 0) {
            for (int baselineKey : group.baseline) {
               if (!result.contains(baselineKey)) {
                  result.add(baselineKey);
               }
            }
         }
      }
      return Utils.toIntArray(result);
   }
}
