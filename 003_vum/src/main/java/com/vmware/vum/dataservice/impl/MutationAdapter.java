/*
 * Carries out the data-service mutations and validations for Update Manager baselines and baseline
 * groups. These cover which baselines hold a patch, attaching, detaching and scanning entities,
 * scheduling scans, and creating, editing and deleting baselines and groups, plus name and
 * deletion checks made beforehand. Every public method takes the server GUID from a reference URI,
 * gets that server's service from the injected UpdateManagerServiceProvider, and calls the
 * baseline, baseline-group, update or scheduled-task manager it supplies. Some methods store
 * failures in the returned result's error field, while others let exceptions reach the caller.
 * Baseline creation and editing share fillBaselineSpec, which dispatches by baseline type to the
 * patch, extension, host-upgrade or VA-upgrade fillers.
 */
package com.vmware.vum.dataservice.impl;

import com.vmware.vim.binding.integrity.BaselineAttribute;
import com.vmware.vim.binding.integrity.BaselineAttribute.BaselineType;
import com.vmware.vim.binding.integrity.BaselineGroupManager;
import com.vmware.vim.binding.integrity.BaselineGroupManager.BaselineGroupInfo;
import com.vmware.vim.binding.integrity.BaselineGroupManager.BaselineGroupSpec;
import com.vmware.vim.binding.integrity.BaselineInfo;
import com.vmware.vim.binding.integrity.BaselineManager;
import com.vmware.vim.binding.integrity.BaselineSoftwareUpdates;
import com.vmware.vim.binding.integrity.BaselineSpec;
import com.vmware.vim.binding.integrity.HostUpgradeBaselineSpec;
import com.vmware.vim.binding.integrity.ScheduledTaskManager;
import com.vmware.vim.binding.integrity.SoftwareUpdateInfo;
import com.vmware.vim.binding.integrity.UpdateBaselineSpec;
import com.vmware.vim.binding.integrity.UpdateManager;
import com.vmware.vim.binding.integrity.fault.EnterMaintenanceModeFailure;
import com.vmware.vim.binding.integrity.fault.NoEntities;
import com.vmware.vim.binding.integrity.fault.ScanFailure;
import com.vmware.vim.binding.integrity.va.ProductId;
import com.vmware.vim.binding.integrity.va.UpgradeBaselineSelector;
import com.vmware.vim.binding.integrity.va.UpgradeBaselineSelector.UpgradeAction;
import com.vmware.vim.binding.integrity.va.UpgradeBaselineSpec;
import com.vmware.vim.binding.vim.fault.NotFound;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fault.InvalidArgument;
import com.vmware.vim.binding.vmodl.fault.ManagedObjectNotFound;
import com.vmware.vim.binding.vmodl.fault.SecurityError;
import com.vmware.vise.core.model.OperationResult;
import com.vmware.vise.core.model.ValidationResult;
import com.vmware.vise.core.model.scheduling.ScheduledTaskSpec;
import com.vmware.vise.data.mutation.MutationProvider;
import com.vmware.vise.util.ArrayUtil;
import com.vmware.vise.vim.commons.MixedUtil;
import com.vmware.vsphere.client.common.util.SchedulingUtil;
import com.vmware.vum.Utils;
import com.vmware.vum.VumRefUtil;
import com.vmware.vum.client.adapters.updatemanager.EnumDescriptionProvider;
import com.vmware.vum.client.adapters.updatemanager.UpdateManagerService;
import com.vmware.vum.client.adapters.updatemanager.UpdateManagerServiceProvider;
import com.vmware.vum.model.AttachSpec;
import com.vmware.vum.model.DetachSpec;
import com.vmware.vum.model.ScanSpec;
import com.vmware.vum.model.baseline.BaselineGroupNameValidationResult;
import com.vmware.vum.model.baseline.BaselineGroupNameValidationSpec;
import com.vmware.vum.model.baseline.BaselineNameValidationResult;
import com.vmware.vum.model.baseline.BaselineNameValidationSpec;
import com.vmware.vum.model.baseline.BaselinesForUpdateSpec;
import com.vmware.vum.model.baseline.CreateBaselineGroupSpec;
import com.vmware.vum.model.baseline.CreateBaselineSpec;
import com.vmware.vum.model.baseline.DeleteBaselineGroupSpec;
import com.vmware.vum.model.baseline.DeleteBaselineSpec;
import com.vmware.vum.model.baseline.UpdateBaselineGroupMembershipSpec;
import com.vmware.vum.model.faults.BaselineAttachedFault;
import com.vmware.vum.model.faults.BaselineConflictFault;
import com.vmware.vum.model.faults.BaselineGroupAttachedFault;
import com.vmware.vum.model.faults.BaselineInAttachedGroupFault;
import com.vmware.vum.model.faults.BaselineInGroupFault;
import com.vmware.vum.model.faults.ObjectNotFoundFault;
import com.vmware.vum.model.upgrade.va.VaUpgradeSelectorData;
import com.vmware.vum.util.BaselineUtil;
import com.vmware.vum.util.VumUtil;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * An adapter that translates from plug-in accent to Update Manager accent.
 */
public class MutationAdapter implements MutationProvider {

   /**
    * Logger for this class.
    */
   private static final Log _logger = LogFactory.getLog(MutationAdapter.class);

   /**
    * A service provider that doles out services associated with particular VC servers by
    * server GUID.
    */
   private UpdateManagerServiceProvider _updateManagerServiceProvider;

   /**
    * A provider used to retrieve certain properties of baselines.
    */
   private BaselinePropertyProviderAdapterImpl _baselinePropertyProvider;

   /**
    * Create a new MutationAdapter.
    */
   public MutationAdapter() {
      // The constructor only logs. The collaborators arrive later through the setters, so an
      // instance cannot serve requests until setUpdateManagerServiceProvider has been called.
      _logger.info("instantiated");
   }

   /**
    * Set the update manager service provider.
    *
    * @param updateManagerServiceProvider     the service provider.
    */
   public void setUpdateManagerServiceProvider(
         UpdateManagerServiceProvider updateManagerServiceProvider) {
      // Must be set before any apply, add, validate or remove call, since every one of them
      // dereferences this provider without a null check.
      _updateManagerServiceProvider = updateManagerServiceProvider;
   }

   /**
    * Set the baseline property provider.
    *
    * @param baselinePropertyProvider      the provider.
    */
   public void setBaselinePropertyProvider(BaselinePropertyProviderAdapterImpl baselinePropertyProvider) {
      // Used by the group-membership apply, which builds its returned group data through it, and
      // by the baseline-edit apply, which reads the saved baseline back through it.
      _baselinePropertyProvider = baselinePropertyProvider;
   }

   /**
    * Adds the patch identified by changeSpec.updateKey to every baseline in baselinesToAdd and
    * takes it out of every baseline in baselinesToRemove, writing each changed baseline back with
    * baselineManager.set. The patch URI only selects the server. When both lists are null or
    * empty, an empty result is returned without contacting the server. Failures from the managers
    * propagate to the caller instead of being stored in the result.
    */
   public OperationResult apply(URI patch, BaselinesForUpdateSpec changeSpec) throws Exception {
      OperationResult mutationResult = new OperationResult();

      if (Utils.isNullOrEmpty(changeSpec.baselinesToAdd)
            && Utils.isNullOrEmpty(changeSpec.baselinesToRemove)) {
         // No baseline updates, nothing to do.
         return mutationResult;
      }

      String vumServerGuid = VumRefUtil.getServerGuid(patch);
      UpdateManagerService ums = _updateManagerServiceProvider.getService(vumServerGuid);

      BaselineManager baselineManager = ums.getBaselineManager();

      // Scenario - the spec changes add the patch to some baselines.
      if (!Utils.isNullOrEmpty(changeSpec.baselinesToAdd)) {
         // Get all the affected baselines.
         BaselineInfo[] baselines = baselineManager.get(changeSpec.baselinesToAdd);
         for (BaselineInfo baseline : baselines) {
            // The cast requires every listed baseline to carry an UpdateBaselineSpec.
            UpdateBaselineSpec updateBaselineSpec = (UpdateBaselineSpec) baseline.spec;
            BaselineSoftwareUpdates baselineSoftwareUpdates = updateBaselineSpec.updates;
            // Only baselines whose content type is DYNAMIC or BOTH have their exclusion list
            // edited; a purely fixed baseline goes straight to the fixed-list step below.
            if (BaselineInfo.ContentType.DYNAMIC.name().equals(baseline.contentType)
                  || BaselineInfo.ContentType.BOTH.name().equals(baseline.contentType)) {
               // If the baseline has a dynamic portion, the patch is removed from the exclude list;
               // in every case the patch is then added to the fixed list.
               if (baselineSoftwareUpdates.excludedUpdateId != null) {
                  List<Integer> excludedUpdates =
                        Utils.intArrayToIntegerArrayList(baselineSoftwareUpdates.excludedUpdateId);
                  // indexOf finds the key by value, and remove with an int index then removes by
                  // position rather than by value. For example, excluded [7, 42, 9] with updateKey
                  // 42 gives index 1 and the new array [7, 9].
                  int index = excludedUpdates.indexOf(changeSpec.updateKey);
                  if (index > -1) {
                     excludedUpdates.remove(index);
                     baselineSoftwareUpdates.excludedUpdateId =
                           Utils.toIntArray(excludedUpdates);
                  }
               }
            }

            // Add the baseline update to the fixed portion of the baseline.
            List<Integer> includedUpdates =
                  Utils.intArrayToIntegerArrayList(baselineSoftwareUpdates.updateId);
            // The contains check keeps the fixed list free of duplicates, so a patch already
            // present leaves updateId unchanged. For example, updateId [5] with key 42 becomes [5,
            // 42].
            if (!includedUpdates.contains(changeSpec.updateKey)) {
               includedUpdates.add(changeSpec.updateKey);
               baselineSoftwareUpdates.updateId = Utils.toIntArray(includedUpdates);
            }
            // Each baseline is saved by its own call, so earlier baselines in the loop are already
            // stored when a later one is processed.
            baselineManager.set(baseline);
         }
      }

      // Scenario - this patch must be removed from some baselines.
      if (!Utils.isNullOrEmpty(changeSpec.baselinesToRemove)) {
         // Get all the affected baselines.
         BaselineInfo[] baselines = baselineManager.get(changeSpec.baselinesToRemove);
         // Removal mirrors addition: the patch is dropped from the fixed list if present, and for
         // dynamic baselines it is put on the exclusion list.
         for (BaselineInfo baseline : baselines) {
            UpdateBaselineSpec updateBaselineSpec = (UpdateBaselineSpec) baseline.spec;

            // If the patch is in the fixed portion, remove it from the included list.
            // If the baseline has a dynamic portion, the patch is added to the excluded list.
            // If the baseline has both portions, then both apply.
            BaselineSoftwareUpdates baselineSoftwareUpdates = updateBaselineSpec.updates;
            // The fixed list is only edited when it is present. For example, updateId [5, 42] with
            // key 42 becomes [5].
            if (baselineSoftwareUpdates.updateId != null) {
               List<Integer> includedUpdates =
                     Utils.intArrayToIntegerArrayList(baselineSoftwareUpdates.updateId);
               int index = includedUpdates.indexOf(changeSpec.updateKey);
               if (index > -1) {
                  includedUpdates.remove(index);
                  baselineSoftwareUpdates.updateId = Utils.toIntArray(includedUpdates);
               }
            }

            if (BaselineInfo.ContentType.DYNAMIC.name().equals(baseline.contentType)
                  || BaselineInfo.ContentType.BOTH.name().equals(baseline.contentType)) {

               // Add the baseline update to exclude the patch from the dynamic portion of the baseline.
               List<Integer> excludedUpdates =
                     Utils.intArrayToIntegerArrayList(baselineSoftwareUpdates.excludedUpdateId);
               // The contains check avoids duplicate exclusions. For example, excluded [7] with
               // key 42 becomes [7, 42], and a second removal of 42 leaves it unchanged.
               if (!excludedUpdates.contains(changeSpec.updateKey)) {
                  excludedUpdates.add(changeSpec.updateKey);
                  baselineSoftwareUpdates.excludedUpdateId = Utils.toIntArray(excludedUpdates);
               }
            }

            baselineManager.set(baseline);
         }
      }

      return mutationResult;
   }

   /**
    * Attaches the baselines in spec.baselineIds and the groups in spec.baselineGroupIds to
    * spec.managedEntity; an array that is null or empty is skipped. Caught faults are stored in
    * result.error rather than thrown. The group step still runs after a failed baseline step, so a
    * later fault replaces an earlier one. The result's entity is always the managed entity.
    */
   public OperationResult apply(URI vumExt, AttachSpec spec) {
      OperationResult result = new OperationResult();
      result.entity = spec.managedEntity;

      UpdateManagerService ums = null;
      try {
         String vumServerGuid = VumRefUtil.getServerGuid(vumExt);
         ums = _updateManagerServiceProvider.getService(vumServerGuid);
      } catch (URISyntaxException e) {
         result.error = e;
      } catch (Exception e) {
         result.error = e;
      }

      // A null service means the lookup failed and result.error already holds the cause, so no
      // assignment is tried.
      if (ums != null) {
         if (spec.baselineIds != null && spec.baselineIds.length > 0) {
            BaselineManager bm = ums.getBaselineManager();
            try {
               bm.assignToEntity(spec.managedEntity, spec.baselineIds);
            } catch (ManagedObjectNotFound e) {
               result.error = e;
            } catch (NotFound e) {
               result.error = e;
            } catch (InvalidArgument e) {
               result.error = e;
            }
         }

         // Runs whether or not the baseline assignment above succeeded, so the two kinds of
         // attachment are attempted independently.
         if (spec.baselineGroupIds != null && spec.baselineGroupIds.length > 0) {
            BaselineGroupManager bgm = ums.getBaselineGroupManager();
            try {
               bgm.assignToEntity(spec.managedEntity, spec.baselineGroupIds);
            } catch (ManagedObjectNotFound e) {
               result.error = e;
            } catch (NotFound e) {
               result.error = e;
            }
         }

      }

      return result;
   }

   /**
    * Starts an immediate scan of spec.managedEntity with the options in spec.spec and returns the
    * server task reference in result.task. Lookup and scan faults are caught and stored in
    * result.error, and in that case task stays unset.
    */
   public OperationResult apply(URI vumExt, ScanSpec spec) {
      OperationResult result = new OperationResult();
      result.entity = spec.managedEntity;

      UpdateManagerService ums = null;
      try {
         String vumServerGuid = VumRefUtil.getServerGuid(vumExt);
         ums = _updateManagerServiceProvider.getService(vumServerGuid);
      } catch (URISyntaxException e) {
         result.error = e;
      } catch (Exception e) {
         result.error = e;
      }

      if (ums != null) {
         UpdateManager um = ums.getUpdateManager();
         try {
            // The scan call takes an array of entities; a one-element array scans just this
            // entity.
            ManagedObjectReference task = um.scan(new ManagedObjectReference[] {spec.managedEntity},
                              spec.spec);
            result.task = task;
         } catch (InvalidArgument e) {
            result.error = e;
         } catch (ScanFailure e) {
            result.error = e;
         } catch (NoEntities e) {
            result.error = e;
         } catch (EnterMaintenanceModeFailure e) {
            result.error = e;
         } catch (SecurityError e) {
            result.error = e;
         }
      }

      return result;
   }

   /**
    * Creates or reconfigures a scheduled task whose action calls the scan method with the same
    * entity array and options that an immediate scan would use. When schedTaskSpec.scheduledTask
    * is set, that existing task is reconfigured and its reference becomes the entity. Otherwise a
    * new task is created on the update manager object and the new reference is returned.
    * Exceptions from the lookup or the task manager propagate.
    */
   public OperationResult applyDeferred(URI vumServer, ScanSpec scanSpec,
         ScheduledTaskSpec schedTaskSpec) throws Exception {
      OperationResult operationResult = new OperationResult();

      // 1. Get an update manager service.
      String vumServerGuid = VumRefUtil.getServerGuid(vumServer);
      UpdateManagerService ums = _updateManagerServiceProvider.getService(vumServerGuid);

      ScheduledTaskManager scheduledTaskManager = ums.getScheduledTaskManager();

      // 2. Create a common vc scheduled task spec.
      com.vmware.vim.binding.vim.scheduler.ScheduledTaskSpec vcSchedTaskSpec =
            SchedulingUtil.newVcScheduledTaskSpec(schedTaskSpec);

      // 3. Create a method action with the right scan spec.
      vcSchedTaskSpec.action =
            SchedulingUtil.newMethodAction(
                  "Scan_Task",
                  new Object[] {new ManagedObjectReference[] {scanSpec.managedEntity},
                        scanSpec.spec});

      // 4. Depending on scheduled task spec reference field reconfigure or create a new
      //    scheduled task.

      if (schedTaskSpec.scheduledTask != null) {

         // 5.1 This is an existing scheduled task.
         ManagedObjectReference scheduledTaskRef =
               ( ManagedObjectReference ) (schedTaskSpec.scheduledTask);

         // Reconfigure the existing scheduled task.
         scheduledTaskManager.reconfigure(scheduledTaskRef, vcSchedTaskSpec);

         // Returns the reconfigured task itself, matching the create branch, which returns the new
         // task's reference.
         operationResult.entity = scheduledTaskRef;
      } else {

         // 5.2 This is a new scheduled task.
         ManagedObjectReference toEntity = ums.getUpdateManager()._getRef();
         // The task is created against the update manager's own reference, not against the scanned
         // entity, which is passed only inside the action's arguments.
         ManagedObjectReference schedTaskRef = scheduledTaskManager.create(toEntity, vcSchedTaskSpec);
         operationResult.entity = schedTaskRef;
      }

      // 6. Return the operation result.
      return operationResult;
   }

   /**
    * Detaches the single baseline or group spec.idToDetach from each entity in
    * spec.managedEntities. The detachingBaseline flag chooses the manager, so the id is only ever
    * treated as one kind. With no entities, an empty result is returned without contacting the
    * server. A failed service lookup is stored in result.error and nothing is detached.
    */
   public OperationResult apply(URI baselineRef, DetachSpec spec) {
      OperationResult result = new OperationResult();
      if (spec.managedEntities != null && spec.managedEntities.length > 0) {
         UpdateManagerService ums = null;
         try {
            String vumServerGuid = VumRefUtil.getServerGuid(baselineRef);
            ums = _updateManagerServiceProvider.getService(vumServerGuid);
         } catch (URISyntaxException e) {
            result.error = e;
         } catch (Exception e) {
            result.error = e;
         }

         if (ums != null) {

            if (spec.detachingBaseline) {
               BaselineManager bm = ums.getBaselineManager();
               int[] baselineIds = new int[] {spec.idToDetach};
               // Entities are processed in array order, with one detach call each.
               for (ManagedObjectReference moRef : spec.managedEntities) {
                  bm.removeFromEntity(moRef, baselineIds);
               }

            } else {
               BaselineGroupManager bgm = ums.getBaselineGroupManager();
               int[] baselineGroupIds = new int[] {spec.idToDetach};
               for (ManagedObjectReference moRef : spec.managedEntities) {
                  bgm.removeFromEntity(moRef, baselineGroupIds);
               }
            }
         }
      }
      return result;
   }

   /**
    * Checks whether the group, as it would look after the membership change, holds two upgrade
    * baselines that conflict. It computes the same merged list that the matching apply saves, but
    * does not write it, and stores any BaselineConflictFault in result.error (null when there is
    * none). When baselinesToAdd is null or empty, nothing is checked and an empty result is
    * returned.
    */
   public ValidationResult validate(URI groupRef,
         UpdateBaselineGroupMembershipSpec groupSpec) throws URISyntaxException, Exception {
      ValidationResult result = new ValidationResult();
      if (Utils.isNullOrEmpty(groupSpec.baselinesToAdd)) {
         return result;
      }
      
      String vumServerGuid = VumRefUtil.getServerGuid(groupRef);

      UpdateManagerService vumService = _updateManagerServiceProvider.getService(vumServerGuid);
      BaselineGroupManager bgManager = vumService.getBaselineGroupManager();

      // The group key is the value part of the same URI that supplied the server GUID above.
      int groupKey = VumRefUtil.getValueInt(groupRef);
      BaselineGroupInfo group = computeUpdatedGroup(bgManager, groupKey, groupSpec);
      result.error = hasBaselineConflict(vumServerGuid, group.baseline);

      return result;
   }

   /**
    * Saves the group's new membership and returns it as group data built by BaselineUtil, with the
    * group URI as entity. It re-reads the group from the server rather than reusing anything from
    * validate. Unlike validate, it has no early return, so with both lists empty the group is
    * saved unchanged. Faults propagate.
    */
   public OperationResult apply(URI groupRef, UpdateBaselineGroupMembershipSpec groupSpec)
         throws URISyntaxException, Exception {
      OperationResult result = new OperationResult();
      result.entity = groupRef;

      String vumServerGuid = VumRefUtil.getServerGuid(groupRef);

      UpdateManagerService vumService = _updateManagerServiceProvider.getService(vumServerGuid);
      BaselineGroupManager bgManager = vumService.getBaselineGroupManager();

      int groupKey = VumRefUtil.getValueInt(groupRef);
      BaselineGroupInfo group = computeUpdatedGroup(bgManager, groupKey, groupSpec);
      bgManager.set(group);
      result.result = BaselineUtil.newBaselineGroupData(group, _baselinePropertyProvider, vumServerGuid);

      return result;
   }

   /**
    * Reads the group by key and returns that same object with its baseline array replaced by the
    * merged list; it does not save. Additions run before removals, so an id in both lists ends up
    * removed. Example: current [1, 2, 3], add [3, 4] and remove [1] give [2, 3, 4]. The 3 is
    * already there, the 4 is appended, then the 1 is dropped. The group must exist, since element
    * 0 is read without a length check.
    */
   private static BaselineGroupInfo
                 computeUpdatedGroup(BaselineGroupManager bgManager, int baselineGroupKey, UpdateBaselineGroupMembershipSpec spec)
                  throws URISyntaxException, Exception {
      // Apply the requested additions and removals to the group's current baselines.

      BaselineGroupInfo[] groups = bgManager.get(new int[] {baselineGroupKey});
      BaselineGroupInfo group = groups[0];

      List<Integer> finalBaselines = new ArrayList<Integer>();
      
      if (group.baseline != null) {
         // A null baseline array is treated as an empty group, and the existing order is kept.
         for (int baselineKey : group.baseline) {
            finalBaselines.add(baselineKey);
         }
      }

      if (spec.baselinesToAdd != null) {
         for (int baselineKey: spec.baselinesToAdd) {
            int index = finalBaselines.indexOf(baselineKey);
            if (index < 0) {
               finalBaselines.add(baselineKey);
            }
         }
      }
      if (spec.baselinesToRemove != null) {
         for (int baselineKey: spec.baselinesToRemove) {
            int index = finalBaselines.indexOf(baselineKey);
            if (index >= 0) {
               // indexOf returns a position, and remove with an int argument removes by position
               // rather than by value.
               finalBaselines.remove(index);
            }
         }
      }
      group.baseline = Utils.toIntArray(finalBaselines);
      return group;
   }

   /**
    * Deletes each referenced baseline and returns one result per ref, in the same order. All refs
    * are resolved against the server of refs[0]. A failure on one baseline is logged and stored as
    * a method fault in that ref's result, and the loop continues. A null or empty array returns an
    * empty array with no server call.
    */
   public OperationResult[] removeOnMultiEntity(URI[] refs, 
         DeleteBaselineSpec spec) throws URISyntaxException, Exception {

      if (ArrayUtil.isNullOrEmpty(refs)) {
         return new OperationResult[0];
      } 
      
      String vumServerGuid = VumRefUtil.getServerGuid(refs[0]);
      UpdateManagerService vumService = _updateManagerServiceProvider.getService(vumServerGuid);
      BaselineManager bManager = vumService.getBaselineManager();

      OperationResult[] operationResults = new OperationResult[refs.length];

      for (int i = 0; i < refs.length; i++) {
         URI baselineRef = refs[i];
         OperationResult currentResult = new OperationResult();
         currentResult.entity = baselineRef;
         try {
            int baselineKey = VumRefUtil.getValueInt(baselineRef);
            bManager.delete(baselineKey);
         } catch (Exception ex) {
            _logger.error(ex);
            currentResult.error = MixedUtil.getMethodFault(ex);
         }

         operationResults[i] = currentResult;
      }

     return operationResults;
   }

   /**
    * Decides whether the referenced baselines may be deleted, returning a single result for the
    * whole selection rather than one per ref. Checks run in order and the first hit wins. A
    * baseline attached directly to an entity gives BaselineAttachedFault. Otherwise, an attached
    * group holding any of them gives BaselineInAttachedGroupFault. Otherwise, any group holding
    * one gives BaselineInGroupFault. If none of these applies, the single result carries no error.
    * A null or empty array returns an empty array.
    */
   public ValidationResult[] validateOnMultiEntity(URI[] refs,
         DeleteBaselineSpec spec)
            throws URISyntaxException, Exception {

      if (ArrayUtil.isNullOrEmpty(refs)) {
         return new ValidationResult[0];
      }

      ValidationResult[] result = new ValidationResult[1];
      result[0] = new ValidationResult();
      String vumServerGuid = VumRefUtil.getServerGuid(refs[0]);
      UpdateManagerService vumService = _updateManagerServiceProvider.getService(vumServerGuid);

      int[] baselineKeys = VumRefUtil.getValuesInt(refs);

      // see if a baseline is associated with an entity or not.
      BaselineManager bManager = vumService.getBaselineManager();
      BaselineManager.AssignedEntityGroup[] assignedEntityGroups =
            bManager.queryAssignedEntity(baselineKeys);
      // toSafe lets a null answer from the server be iterated as an empty array.
      for (BaselineManager.AssignedEntityGroup assignedEntityGroup: ArrayUtil.toSafe(assignedEntityGroups,
            BaselineManager.AssignedEntityGroup.class)) {
         if (!ArrayUtil.isNullOrEmpty(assignedEntityGroup.entity)) {

            // the baseline is associated with an entity (e.g. it is attached). If so
            // show a validation error to the user asking them to detach the baseline...
            BaselineAttachedFault error = new BaselineAttachedFault(
                  VumUtil.getLocalizedMessage(BaselineAttachedFault.class));
            result[0].error = error;
            return result;
         }
      }

      // If the baseline is not attached to an entity then check if the baseline is
      // part of a baselineGroup... If that is true ask user to remove the baseline from the group

      BaselineGroupManager bgManager = vumService.getBaselineGroupManager();
      // Every group on the server is fetched, because membership is read from each group's own
      // baseline list.
      BaselineGroupInfo[] bgInfos = bgManager.getBaselinegroup();

      if (ArrayUtil.isNullOrEmpty(bgInfos)) {
         return result;
      }

      // binarySearch below needs a sorted array. The sort works in place on the key array, which
      // is not used in ref order after this. For example, keys [9, 3] become [3, 9], and a group
      // holding 9 is then found at index 1.
      Arrays.sort(baselineKeys);
      List<Integer> containingGroups = new ArrayList<Integer>();

      for (BaselineGroupInfo bgInfo: bgInfos) {
         if (!Utils.isNullOrEmpty(bgInfo.baseline)) {
            for (int baselineId: bgInfo.baseline) {
               if ((Arrays.binarySearch(baselineKeys, baselineId)) >= 0) {
                  // A group is added once per matching baseline, so this list can repeat a group
                  // key.
                  containingGroups.add(bgInfo.key);
               }
            }
         }
      }

      // No containing group means nothing blocks the deletion, so the single result goes back
      // without an error.
      if (containingGroups.size() <= 0) {
         return result;
      }

      BaselineGroupManager.AssignedEntityGroup[] bgAssignedEntityGroups =
            bgManager.queryAssignedEntity(Utils.toIntArray(containingGroups));
      for (BaselineGroupManager.AssignedEntityGroup assignedEntityGroup: ArrayUtil.toSafe(bgAssignedEntityGroups,
            BaselineGroupManager.AssignedEntityGroup.class)) {
         if (!ArrayUtil.isNullOrEmpty(assignedEntityGroup.entity)) {

            // A baseline group containing the baseline is attached to an entity.
            BaselineInAttachedGroupFault error = new BaselineInAttachedGroupFault(
                  VumUtil.getLocalizedMessage(BaselineInAttachedGroupFault.class));
            result[0].error = error;
            return result;
         }
      }

      // if the baseline is in a baselineGroup that is not attached to an entity, ask the
      // user to remove the baseline from the group first...

      BaselineInGroupFault error =
            new BaselineInGroupFault(VumUtil.getLocalizedMessage(BaselineInGroupFault.class));
      // Reaching this point means at least one group holds a selected baseline but no such group
      // is attached.
      result[0].error = error;
      return result;
   }

   /**
    * Checks a proposed baseline name. It must not contain a slash or backslash, and must not
    * equal, ignoring case, the name of another baseline on the server. The outcome is a
    * BaselineNameValidationResult in validationResult.result, carrying isNameValid and a localized
    * message. spec.excludeBaseline, when given, names a baseline left out of the duplicate check.
    * Exceptions inside are turned into a method fault in validationResult.error rather than
    * thrown.
    */
   public ValidationResult
         validate(URI vumRef, BaselineNameValidationSpec spec )
         throws URISyntaxException, Exception {
      ValidationResult validationResult = new ValidationResult();
      validationResult.entity = vumRef;
      try {
         BaselineNameValidationResult nameValRes = new BaselineNameValidationResult();
         // Valid is the default, and each check below can only set it to false.
         nameValRes.isNameValid = true;
         validationResult.result = nameValRes;

         if (containsInvalidCharacters(spec.name)) {
            nameValRes.isNameValid = false;
            nameValRes.invalidErorMessage = 
                  VumUtil.getLocalizedString("baseline.create.error.nameHasInvalidChars");
         }

         // -1 stands for no exclusion and is compared with every baseline key below.
         int excludeBaselineKey = -1;
         if (spec.excludeBaseline != null) {
            excludeBaselineKey = VumRefUtil.getValueInt(spec.excludeBaseline);
         }

         // Check for name duplication...
         if (nameValRes.isNameValid) {
            String vumServerGuid = VumRefUtil.getServerGuid(vumRef);
            UpdateManagerService vumService =
                  _updateManagerServiceProvider.getService(vumServerGuid);

            BaselineInfo[] allbaselines = vumService.getBaselineManager().getBaseline();

            if (ArrayUtil.isNullOrEmpty(allbaselines)) {
               return validationResult;
            }

            for (BaselineInfo baseline: allbaselines) {
               if (excludeBaselineKey == baseline.key) {
                  continue;
               }

               // The comparison ignores case, so "Critical" clashes with "critical". The message
               // shows the clashing baseline's target type and baseline type as display text from
               // the enum description provider, and the first clash ends the scan.
               if (baseline.getSpec().getName().equalsIgnoreCase(spec.name)) {
                  nameValRes.isNameValid = false;
                  EnumDescriptionProvider descProvider = vumService.getEnumDescriptionProvider();
                  String baselineTargetType =
                        descProvider.getUpdateTargetType(baseline.getSpec()
                              .getAttribute().getTargetType());
                  String baselineType =
                        descProvider.getBaselineType(baseline.getSpec()
                              .getAttribute().getType());
                  String duplicatedMsg = VumUtil.getLocalizedString(
                        "baseline.create.error.nameDuplicate",
                        baselineTargetType, baselineType);
                  nameValRes.invalidErorMessage = duplicatedMsg;
                  return validationResult;
               }
            }
         }
      } catch (Exception ex) {
         validationResult.error = MixedUtil.getMethodFault(ex);
      }
      return validationResult;
   }

   /**
    * Applies the same checks as the baseline-name validate to baseline groups: no slash or
    * backslash, and no case-insensitive clash with another group's name, except
    * spec.excludeBaselineGroup. A character failure returns at once. A duplicate message names
    * only the clashing group's target type. Exceptions are stored as a method fault in
    * validationResult.error.
    */
   public ValidationResult validate(URI vumRef, BaselineGroupNameValidationSpec spec)
         throws Exception {
      ValidationResult validationResult = new ValidationResult();
      validationResult.entity = vumRef;
      try {
         BaselineGroupNameValidationResult nameValidationResult = 
               new BaselineGroupNameValidationResult();
         nameValidationResult.isNameValid = true;
         validationResult.result = nameValidationResult;

         if (containsInvalidCharacters(spec.name)) {
            nameValidationResult.isNameValid = false;
            nameValidationResult.invalidErrorMessage = VumUtil.getLocalizedString(
                  "baselineGroup.create.error.nameHasInvalidChars");
            return validationResult;
         }

         // -1 stands for no excluded group.
         int excludeBaselineGroupKey = -1;
         if (spec.excludeBaselineGroup != null) {
            excludeBaselineGroupKey = VumRefUtil.getValueInt(spec.excludeBaselineGroup);
         }

         String vumServerGuid = VumRefUtil.getServerGuid(vumRef);
         UpdateManagerService vumService =
               _updateManagerServiceProvider.getService(vumServerGuid);

         BaselineGroupInfo[] allBaselineGroups =
               vumService.getBaselineGroupManager().getBaselinegroup();
         if (ArrayUtil.isNullOrEmpty(allBaselineGroups)) {
            return validationResult;
         }

         for (BaselineGroupInfo baselineGroup: allBaselineGroups) {
            if (excludeBaselineGroupKey == baselineGroup.key) {
               continue;
            }

               if (baselineGroup.getName().equalsIgnoreCase(spec.name)) {
                  EnumDescriptionProvider descriptionProvider = 
                        vumService.getEnumDescriptionProvider();
                  String targetType = descriptionProvider.getUpdateTargetType(baselineGroup.getTargetType());
                  nameValidationResult.invalidErrorMessage = VumUtil.getLocalizedString(
                        "baselineGroup.create.error.nameDuplicate",
                        targetType);
                  nameValidationResult.isNameValid = false;
                  return validationResult;
               }
            }
      } catch (Exception ex) {
         validationResult.error = MixedUtil.getMethodFault(ex);
      }
      return validationResult;
   }


   /**
    * True when the name contains a backslash or a forward slash. commons-lang containsAny returns
    * false for a null or empty name, so such names pass this check.
    */
   private boolean containsInvalidCharacters(String name) {
      char[] unsupportedCharacters = new char[] { '\\', '/' } ;
      return StringUtils.containsAny(name, unsupportedCharacters);
   }

   /**
    * Returns a fault for the first pair of upgrade baselines among baselineIds that share a target
    * component. It returns null when there is no such pair or the array is null or empty, and
    * baselines of other types are ignored. Example: ids [10, 11, 12], where 10 and 12 are upgrades
    * for the same component and 11 is a patch baseline. The 10 is stored, the 11 is skipped, and
    * the 12 yields a fault with existing 10 and replacement 12.
    */
   private BaselineConflictFault hasBaselineConflict(String vumServerGuid, int[] baselineIds)
         throws URISyntaxException, Exception {

      if (Utils.isNullOrEmpty(baselineIds)) {
         return null;
      }

      UpdateManagerService vumService = _updateManagerServiceProvider.getService(vumServerGuid);
      BaselineManager bm = vumService.getBaselineManager();

      // The returned infos are walked in array order, which decides which baseline of a pair is
      // reported as existing and which as replacement.
      BaselineInfo[] baselineInfos = bm.get(baselineIds);

      // Detect conflicts among the upgrade baselines involved: two upgrade baselines
      // that target the same Target Component conflict.

      Map<String, BaselineInfo> upgradeBaselinesPerTargetComponent = new HashMap<String, BaselineInfo>();

      for (int i = 0; i < baselineInfos.length; i++) {
         BaselineInfo baseline = baselineInfos[i];
         if (!isUpgradeBaseline(baseline)) {
            // skip non-upgrade baseline
            continue;
         }

         String targetComponent = baseline.spec.attribute.targetComponent;
         BaselineInfo firstBaseline = upgradeBaselinesPerTargetComponent.get(targetComponent);
         if (firstBaseline != null) {
            // We found another upgrade baseline with the same Target Component in this group.  Conflict!
            BaselineConflictFault fault = new BaselineConflictFault();
            fault.existingBaselineKey = firstBaseline.key;
            fault.existingBaselineName = firstBaseline.spec.name;
            fault.replacementBaselineKey = baseline.key;
            fault.replacementBaselineName = baseline.spec.name;
            return fault;
         }
         upgradeBaselinesPerTargetComponent.put(targetComponent, baseline);
      }

      // No conflict found.
      return null;
   }

   /**
    * Compares the attribute's type string with the exact name of the Upgrade constant; any other
    * string, including a different letter case, counts as not an upgrade.
    */
   private static boolean isUpgradeBaseline(BaselineInfo baseline) {
      return BaselineType.Upgrade.name().equals(baseline.spec.attribute.type);
   }

   /**
    * Checks each referenced group for attachment and returns one result per group entry the server
    * reports. Each result is tagged with a group reference rebuilt from the reported key. A group
    * attached to at least one entity gets BaselineGroupAttachedFault, and the others get a result
    * with no error. All refs are resolved against the server of refs[0], and a null or empty array
    * returns an empty array.
    */
   public ValidationResult[] validateOnMultiEntity(
         URI[] refs, DeleteBaselineGroupSpec spec) throws URISyntaxException, Exception {
      if (ArrayUtil.isNullOrEmpty(refs)) {
         return new ValidationResult[0];
      }
      
      List<ValidationResult> list = new ArrayList<ValidationResult>(refs.length);

      String vumServerGuid = VumRefUtil.getServerGuid(refs[0]);
      UpdateManagerService vumService = _updateManagerServiceProvider.getService(vumServerGuid);
      int[] baselineGroupKeys = VumRefUtil.getValuesInt(refs);

      // see if a baseline group is associated with an entity or not.
      BaselineGroupManager bgManager = vumService.getBaselineGroupManager();
      BaselineGroupManager.AssignedEntityGroup[] assignedEntityGroups =
            bgManager.queryAssignedEntity(baselineGroupKeys);
      for (BaselineGroupManager.AssignedEntityGroup assignedEntityGroup: ArrayUtil.toSafe(assignedEntityGroups,
            BaselineGroupManager.AssignedEntityGroup.class)) {
         ValidationResult validationResult = new ValidationResult();
         // The entity comes from the server's group key rather than the input URI, so the results
         // follow the order of the server's answer.
         validationResult.entity = VumRefUtil.newReference("vum:BaselineGroup", vumServerGuid, assignedEntityGroup.group);
         list.add(validationResult);
         if (!ArrayUtil.isNullOrEmpty(assignedEntityGroup.entity)) {

            // The baseline group is attached to an entity.
            BaselineGroupAttachedFault error =
                  new BaselineGroupAttachedFault(
                        VumUtil.getLocalizedMessage(BaselineGroupAttachedFault.class));
            validationResult.error = error;
         }
      }
      
      return ArrayUtil.toArray(list, ValidationResult.class);
   }

   /**
    * Deletes each referenced group and returns one result per ref in the same order, using the
    * server of refs[0]. A failing delete is stored as a method fault in that ref's result, and the
    * next ref is still tried. A null or empty array returns an empty array with no server call.
    */
   public OperationResult[] removeOnMultiEntity(URI[] refs,
         DeleteBaselineGroupSpec spec) throws URISyntaxException, Exception {
      if (ArrayUtil.isNullOrEmpty(refs)) {
         return new OperationResult[0];
      }

      List<OperationResult> list = new ArrayList<OperationResult>(refs.length);

      String vumServerGuid = VumRefUtil.getServerGuid(refs[0]);
      UpdateManagerService vumService = _updateManagerServiceProvider.getService(vumServerGuid);
      BaselineGroupManager bgManager = vumService.getBaselineGroupManager();

      for (int i = 0; i < refs.length; i++) {
         OperationResult currentResult = new OperationResult();
         currentResult.entity = refs[i];
         try {
            int baselineGroupKey = VumRefUtil.getValueInt(refs[i]);
            bgManager.delete(baselineGroupKey);
         } catch (Exception ex) {
            // Set the method fault for this baseline group.
            currentResult.error = MixedUtil.getMethodFault(ex);
         }
         
         list.add(currentResult);
      }

      return ArrayUtil.toArray(list, OperationResult.class);
   }


   /**
    * Creates a baseline group from spec and returns a reference built from the server GUID and the
    * key the server assigned. The target type is stored by its enum name, and the member ids come
    * from BaselineUtil.getAllBaselineIds. The result's entity is the server URI, not the new
    * group. Failures propagate.
    */
   public OperationResult add(CreateBaselineGroupSpec spec)
         throws Exception {

      OperationResult result = new OperationResult();

      String vumServerGuid = VumRefUtil.getServerGuid(spec.server);
      UpdateManagerService vumService = _updateManagerServiceProvider.getService(vumServerGuid);
      BaselineGroupManager bgManager = vumService.getBaselineGroupManager();

      BaselineGroupSpec bgSpec = new BaselineGroupSpec();
      bgSpec.name = spec.name;
      bgSpec.description = spec.description;
      bgSpec.targetType = spec.targetType.name();
      bgSpec.baseline = BaselineUtil.getAllBaselineIds(spec);

      int groupId = bgManager.create(bgSpec);
      result.entity = spec.server;
      final String baselineGroupType = "vum:BaselineGroup";

      result.result = VumRefUtil.newReference(baselineGroupType, vumServerGuid, groupId);

      return result;
   }

   /**
    * Edits an existing group's name, description and member list in place and saves it; spec's
    * target type is not applied. The server comes from spec.server while the key comes from
    * baselineGroupRef, so both must point at the same server. The group must exist, since element
    * 0 is read without a length check.
    */
   public OperationResult apply(URI baselineGroupRef, CreateBaselineGroupSpec spec) throws Exception {
      OperationResult result = new OperationResult();

      String vumServerGuid = VumRefUtil.getServerGuid(spec.server);
      UpdateManagerService vumService = _updateManagerServiceProvider.getService(vumServerGuid);
      BaselineGroupManager bgManager = vumService.getBaselineGroupManager();

      int groupKey = VumRefUtil.getValueInt(baselineGroupRef);
      BaselineGroupInfo[] groupInfos = bgManager.get(new int[] {groupKey});

      BaselineGroupInfo groupInfo = groupInfos[0];
      groupInfo.name = spec.name;
      groupInfo.description = spec.description;
      groupInfo.baseline = BaselineUtil.getAllBaselineIds(spec);
      
      bgManager.set(groupInfo);
      
      result.result = baselineGroupRef;
      result.entity = spec.server;
      
      return result;
   }

   /**
    * Rewrites an existing baseline from spec and returns the baseline data read back after saving.
    * The key is parsed with Integer.parseInt, so a non-numeric reference value throws
    * NumberFormatException. A missing baseline yields ObjectNotFoundFault in operationResult.error
    * instead of an exception. The stored spec must be the class that add would choose for
    * spec.type and target, because fillBaselineSpec casts it.
    */
   public OperationResult apply(URI baselineRef, CreateBaselineSpec spec) throws Exception {
      OperationResult operationResult = new OperationResult();
      operationResult.entity = baselineRef;

      int baselineKey = Integer.parseInt(VumRefUtil.getValue(baselineRef));

      String vumServerGuid = VumRefUtil.getServerGuid(baselineRef);
      UpdateManagerService vumService =
            _updateManagerServiceProvider.getService(vumServerGuid);
      BaselineManager bManager = vumService.getBaselineManager();

      // Get the baseline object.
      BaselineInfo[] baselineInfos = bManager.get(new int[] {baselineKey});
      if (ArrayUtil.isNullOrEmpty(baselineInfos)) {
         ObjectNotFoundFault notFoundFault =
               new ObjectNotFoundFault(VumUtil.getLocalizedMessage(ObjectNotFoundFault.class, baselineRef
                     .toString()));
         operationResult.error = notFoundFault;
         return operationResult;
      }

      // Fill in and update the baseline object.
      boolean isHostBaseline = SoftwareUpdateInfo.TargetType.HOST.equals(spec.targetType);
      BaselineInfo baselineInfo = baselineInfos[0];
      // The stored spec is refilled in place and receives a new attribute object, so attribute
      // fields the fillers do not set go back to their defaults before set writes it.
      fillBaselineSpec(isHostBaseline, baselineInfo.spec, spec);
      bManager.set(baselineInfo);

      // Retrieve the updated baseline data.
      operationResult.result =
            _baselinePropertyProvider.getBaseline(vumServerGuid,
                  baselineInfo.key, true);

      return operationResult;
   }

   /**
    * Creates a baseline from spec and returns a reference built from the server GUID and the new
    * key; the entity is the server URI. The spec class depends on type and target. Host upgrades
    * get HostUpgradeBaselineSpec, other upgrades get UpgradeBaselineSpec, and patch or extension
    * baselines get UpdateBaselineSpec. Any other type throws InvalidArgument before the server is
    * touched.
    */
   public OperationResult add(CreateBaselineSpec spec)
         throws URISyntaxException, Exception {
      OperationResult operationResult = new OperationResult();

      String vumServerGuid = VumRefUtil.getServerGuid(spec.server);
      UpdateManagerService vumService = _updateManagerServiceProvider.getService(vumServerGuid);

      BaselineManager bManager = vumService.getBaselineManager();
      boolean isHostBaseline = SoftwareUpdateInfo.TargetType.HOST.equals(spec.targetType);

      BaselineSpec baselineSpec = null;
      // This pairing of type and spec class is what the casts in fillBaselineSpec rely on.
      switch (spec.type) {
         case Upgrade:
            // Host upgrade baseline is UpgradeBaselineSpec too.
            baselineSpec = isHostBaseline ? new HostUpgradeBaselineSpec() : new UpgradeBaselineSpec();
            break;
         case Patch:
         case Extension:
            baselineSpec = new UpdateBaselineSpec();
            break;
         default:
            throw new InvalidArgument("Unexpected baseline type :" + spec.type);
      }

      fillBaselineSpec(isHostBaseline, baselineSpec, spec);

      int baselineKey = bManager.create(baselineSpec);

      operationResult.entity = spec.server;
      final String baselineType = "vum:Baseline";
      operationResult.result = VumRefUtil.newReference(baselineType, vumServerGuid, baselineKey);
      return operationResult;
   }

   /**
    * Sets the name, the description and a fresh attribute holding the type name and target type,
    * then hands off to the type-specific filler. A VM target is stored as VA, and any other target
    * under its own name. Example: a VM patch baseline gets type "Patch" and target "VA", then its
    * updates from fillPatchBaselineSpec. A type not matched by the switch gets only the common
    * fields.
    */
   private void fillBaselineSpec(boolean isHostBaseline, BaselineSpec baselineSpec,
         CreateBaselineSpec createBaselineSpec) {
      // Fill in baseline common attributes
      baselineSpec.name = createBaselineSpec.name;
      baselineSpec.description = createBaselineSpec.description;

      // The attribute is replaced rather than updated, so the extension and host-upgrade fillers
      // must run after this line to set targetComponent.
      baselineSpec.attribute = new BaselineAttribute();
      baselineSpec.attribute.type = createBaselineSpec.type.name();

      // VM target is special. A VM baseline targets a VA internally.
      baselineSpec.attribute.targetType =
            SoftwareUpdateInfo.TargetType.VM.equals(createBaselineSpec.targetType) ? SoftwareUpdateInfo.TargetType.VA.name()
                  : createBaselineSpec.targetType.name();

      switch (createBaselineSpec.type) {
         case Patch:
            fillPatchBaselineSpec((UpdateBaselineSpec) baselineSpec, createBaselineSpec);
            break;
         case Extension:
            fillExtensionBaselineSpec((UpdateBaselineSpec) baselineSpec, createBaselineSpec);
            break;
         case Upgrade:
            if (isHostBaseline) {
               fillHostUpgradeBaselineSpec((HostUpgradeBaselineSpec) baselineSpec,
                     createBaselineSpec);
            } else {
               fillVaUpgradeBaselineSpec((UpgradeBaselineSpec) baselineSpec, createBaselineSpec);
            }
            break;
         default:
            break;
      }
   }

   /**
    * A fixed baseline keeps only the chosen update ids. A dynamic one also keeps the exclusion
    * list and the query, with the query's target type set to the baseline's target name and its
    * search phrases cleared. The query object is assigned, not copied, so those two changes also
    * show through createBaselineSpec.query. For a dynamic baseline the query must be non-null.
    */
   private void fillPatchBaselineSpec(UpdateBaselineSpec patchBaselineSpec,
         CreateBaselineSpec createBaselineSpec) {
      // Fill in BaselineSoftwareUpdates
      BaselineSoftwareUpdates patchSpec = new BaselineSoftwareUpdates();
      if (createBaselineSpec.fixed) {
         patchSpec.updateId = createBaselineSpec.updateId;
      } else {
         patchSpec.excludedUpdateId = createBaselineSpec.excludeUpdateId;
         patchSpec.updateId = createBaselineSpec.updateId;
         patchSpec.query = createBaselineSpec.query;
         patchSpec.query.targetType = new String[] {createBaselineSpec.targetType.name()};
         patchSpec.query.searchPhrases = null;
      }

      patchBaselineSpec.updates = patchSpec;
   }

   private void fillExtensionBaselineSpec(UpdateBaselineSpec extensionBaselineSpec,
         CreateBaselineSpec createBaselineSpec) {
      // An extension baseline is filled as a patch baseline, then given the host-general target
      // component.
      fillPatchBaselineSpec(extensionBaselineSpec, createBaselineSpec);
      extensionBaselineSpec.attribute.targetComponent = SoftwareUpdateInfo.TargetComponent.HOST_GENERAL.name();
   }

   private void fillHostUpgradeBaselineSpec(HostUpgradeBaselineSpec hostUpgradeBaselineSpec,
         CreateBaselineSpec createBaselineSpec) {
      hostUpgradeBaselineSpec.upgradeTo = StringUtils.EMPTY;
      hostUpgradeBaselineSpec.upgradeToVersion = StringUtils.EMPTY;
      // The release key from the request is what this filler carries over to select the upgrade;
      // the two text fields above are not taken from the request.
      hostUpgradeBaselineSpec.upgradeReleaseKey = createBaselineSpec.upgradeReleaseKey;
      // The host-general component and the Singleton extra attribute below are set on every host
      // upgrade baseline.
      hostUpgradeBaselineSpec.attribute.targetComponent = SoftwareUpdateInfo.TargetComponent.HOST_GENERAL.name();

      // Mark the host upgrade baseline as a singleton.
      hostUpgradeBaselineSpec.attribute.extraAttribute =
            new String[] {BaselineAttribute.Attribute.Singleton.name()};
   }

   /**
    * Turns each selector row into an UpgradeBaselineSelector with product and vendor ids and
    * names, in the same order. Null or empty input gives an empty array rather than null. The
    * product and vendor values are cast to String, so they must hold strings.
    */
   private void fillVaUpgradeBaselineSpec(UpgradeBaselineSpec vaUpgradeBaselineSpec,
         CreateBaselineSpec createBaselineSpec) {
      int selectorsCount = 0;
      if (!ArrayUtil.isNullOrEmpty(createBaselineSpec.upgradeSelectors)) {
         selectorsCount = createBaselineSpec.upgradeSelectors.length;
      }

      UpgradeBaselineSelector[] selectors = new UpgradeBaselineSelector[selectorsCount];
      for (int i = 0; i < selectorsCount; i++) {
         VaUpgradeSelectorData selectorData = createBaselineSpec.upgradeSelectors[i];

         UpgradeBaselineSelector selector = new UpgradeBaselineSelector();
         selector.productId = new ProductId();
         selector.productId.productRid = (String) selectorData.product.value;
         selector.productId.vendorUuid = (String) selectorData.vendor.value;

         selector.productName = selectorData.product.name;
         selector.vendorName = selectorData.vendor.name;

         // The version value doubles as an action. If it equals an UpgradeAction constant name,
         // that action is used and version stays unset. Otherwise it becomes a specific version:
         // for example, "2.0" matches no constant, so version becomes "2.0" and action
         // SpecificVersion.
         String version = (String) selectorData.version.value;
         try {
            // A version naming an upgrade action is used as that action;
            // anything else is treated as a specific version.
            selector.action = UpgradeAction.valueOf(version).name();
         } catch (IllegalArgumentException e) {
            selector.version = version;
            selector.action = UpgradeAction.SpecificVersion.name();
         }
         selectors[i] = selector;
      }

      vaUpgradeBaselineSpec.selectors = selectors;
   }
}
