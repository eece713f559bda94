/*
 * Turns client mutation specs into Update Manager stage, remediation precheck and remediate calls,
 * each returning an OperationResult. Each public apply overload resolves the UpdateManager for the
 * target server through the shared provider, adjusts the incoming spec in place and then calls a
 * thin wrapper method that makes the remote call. The remediate path first decides between host
 * and VM handling from the leaf entities, clears options that do not apply to that mode, and only
 * then drops leaf entities for a single host or VM target. Failures are caught and turned into a
 * method fault in result.error, except service lookup during remediate.
 */
package com.vmware.vum.dataservice.impl;

import com.vmware.vim.binding.integrity.GuestRemediationRollbackOption;
import com.vmware.vim.binding.integrity.GuestRemediationScheduleOption;
import com.vmware.vim.binding.integrity.UpdateManager;
import com.vmware.vim.binding.integrity.VcIntegrityStageOption;
import com.vmware.vim.binding.vim.HostSystem;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.OperationResult;
import com.vmware.vise.data.mutation.MutationProvider;
import com.vmware.vise.util.ArrayUtil;
import com.vmware.vise.util.ObjectUtil;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vise.vim.commons.MixedUtil;
import com.vmware.vum.VumRefUtil;
import com.vmware.vum.client.adapters.updatemanager.UpdateManagerService;
import com.vmware.vum.client.adapters.updatemanager.UpdateManagerServiceProvider;
import com.vmware.vum.model.remediation.RemediateObjectsSpec;
import com.vmware.vum.model.remediation.RemediatePrecheckSpec;
import com.vmware.vum.model.remediation.staging.StagePatchesSpec;

import java.net.URI;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Mutation provider for staging and remediation operations.
 */
public class RemediationMutationAdapter implements MutationProvider {

   /**
    * Logger.
    */
   private static final Log _logger = LogFactory.getLog(VcIntegrityDataProvider.class);

   /** Provider of {@link UpdateManagerService} */
   private final UpdateManagerServiceProvider _updateManagerServiceProvider;

   /**
    * The provider is the only shared state; every apply call looks up its service per request by
    * server GUID.
    */
   public RemediationMutationAdapter(final UpdateManagerServiceProvider updateManagerServiceProvider) {
      this._updateManagerServiceProvider = updateManagerServiceProvider;
   }


   /**
    *  Mutator of stagePatchesSpec.
    *
    * @param entityRef
    *           The entityRef is the entity represented by mor on which the
    *           Mutator is called.
    * @param stagePatchesSpec
    *           The StagePatchesSpec instance that holds required values based
    *           on which a Stage call can be made
    * @return Stage call task OperationResult.
    */
   public OperationResult apply(final ManagedObjectReference entityRef,
         final StagePatchesSpec stagePatchesSpec) {
      final OperationResult result = new OperationResult();
      try {
         // The server GUID carried by the entity reference selects which Update Manager instance
         // receives the stage call.
         final UpdateManagerService vumService =
               _updateManagerServiceProvider.getService(entityRef.getServerGuid());
         final UpdateManager updateManager = vumService.getUpdateManager();

         final ManagedObjectReference[] mobs = new ManagedObjectReference[] { entityRef };

         final VcIntegrityStageOption vcStageOption = new VcIntegrityStageOption();
         // Staging here always targets hosts, never VMs, regardless of what the spec carries.
         vcStageOption.targetVm = false;

         final UpdateManager.StageSpec spec = new UpdateManager.StageSpec();
         spec.baselineId = stagePatchesSpec.baselineKeys;
         spec.excludedUpdateId = stagePatchesSpec.excludedUpdateIds;
         spec.option = vcStageOption;

         // Must run before the stage call because it may null childHostRefs, which is read on the
         // next statement; staging a host directly then sends no child hosts.
         sanitizeLeafEntities(entityRef, stagePatchesSpec);

         final ManagedObjectReference task = stage(updateManager, mobs,
               stagePatchesSpec.childHostRefs, spec);
         // Unlike the other mutators, the stage task reference is returned as result.entity rather
         // than result.task.
         result.entity = task;

      } catch (final Exception stageException) {
          _logger.error("Stage call failed, spec = " + ObjectUtil.prettyPrint(stagePatchesSpec));
          // Any failure, including service lookup, yields a result with error set and entity left
          // null.
          result.error = MixedUtil.getMethodFault(stageException);
      }
      return result;
   }

   /**
    * Mutator for RemediatePrecheckSpec.
    *
    * @param vumRef
    *           The vumRef is the entity represented by vumRef on which the
    *           Mutator is called.
    * @param remediateCheSpec
    *           The RemediatePrecheckSpec instance that holds required values
    *           based on which remeditate precheck call can be made
    * @return Remediate precheck task OperationResult.
    */
   public OperationResult apply(final URI vumRef,
         final RemediatePrecheckSpec remediateCheSpec) {
      final OperationResult result = new OperationResult();
      // The entity is set before the try, so even a failed precheck reports which Update Manager
      // reference it was aimed at.
      result.entity = vumRef;
      try {
         // The server GUID is parsed from the URI rather than read from a managed object
         // reference.
         final String serverGuid = VumRefUtil.getServerGuid(vumRef);
         final UpdateManagerService vumService =
               _updateManagerServiceProvider.getService(serverGuid);
         final UpdateManager updateManager = vumService.getUpdateManager();

         final ManagedObjectReference task =
               remediatePrecheck(updateManager, remediateCheSpec.remediatingEntites);
         result.task = task;
      } catch (final Exception remediateCheck) {
            result.error = MixedUtil.getMethodFault(remediateCheck);
      }
      return result;
   }

    /**
     * Mutator for RemediateSpec.
     * @param mor morRef is the representation of the entity whose context has to
     *            be set to do a remediate on the specified entity.
     * @param remediateObjectsSpec remediateObjectsSpec
     * @return Remediation task OperationResult
     */
   public OperationResult apply(final ManagedObjectReference mor,
         final RemediateObjectsSpec remediateObjectsSpec) throws Exception {
      final OperationResult result = new OperationResult();
      result.entity = mor;
      // Service lookup sits outside the try, so a failure here propagates to the caller through
      // the throws clause instead of becoming result.error.
      final UpdateManagerService vumService =
            _updateManagerServiceProvider.getService(mor.getServerGuid());
      final UpdateManager updateManager = vumService.getUpdateManager();
      try {
         // Mode is chosen from leafEntityRefs before sanitizeLeafEntities may null them; reversing
         // the order would send every single host or VM target down the host path.
         if (isHostRemediate(remediateObjectsSpec)) {
            sanitizeHostRemediate(remediateObjectsSpec);
         } else {
            sanitizeVmRemediate(remediateObjectsSpec);
         }
         // For a HostSystem or VirtualMachine entity this clears leafEntityRefs, so the remote
         // call receives only the entity itself.
         sanitizeLeafEntities(remediateObjectsSpec);

         final ManagedObjectReference taskMor =
               remediate(updateManager, new ManagedObjectReference[] { remediateObjectsSpec.entityRef },
                     remediateObjectsSpec.leafEntityRefs, remediateObjectsSpec.remediationSpec);
         result.task = taskMor;

      } catch (final Exception remediateException) {
          _logger.error("Remediate call failed, spec = " + ObjectUtil.prettyPrint(remediateObjectsSpec));
         result.error = MixedUtil.getMethodFault(remediateException);
      }

      return result;
   }

    /**
     * Initialize options for host remediation
     * @param remediateObjectsSpec remediation spec
     */
    private static void sanitizeHostRemediate(
            final RemediateObjectsSpec remediateObjectsSpec) {
        final UpdateManager.RemediationSpec remSpec = remediateObjectsSpec.remediationSpec;
        // Guest and tools options are cleared so a host remediation carries only host-relevant
        // settings.
        remSpec.option.targetVm = false;
        remSpec.option.guestScheduler = null;
        remSpec.option.guestRollback = null;
        remSpec.option.entityToolsUpgradeOption = null;
        remSpec.option.toolsUpgradeOnPowerCycle = null;
        // An unset health check flag is defaulted to false, while an explicit true or false from
        // the caller is kept.
        if(remSpec.option.checkHostHealthAfterInstallation == null){
            remSpec.option.checkHostHealthAfterInstallation = false;
        }
    }

    /**
     * Get if the current spec intends to remediate host updates
     * @param remediateObjectsSpec remediation spec
     * @return true if host remediate
     */
    private static boolean isHostRemediate(
            final RemediateObjectsSpec remediateObjectsSpec) {
        // Null or empty leaf entities count as host remediation, for example remediating a single
        // host with no children.
        if (ArrayUtil.isNullOrEmpty(remediateObjectsSpec.leafEntityRefs)) {
            return true;
        }
        // Only the first leaf is inspected, so a mixed array is classified by its first element
        // alone; a VM first gives false.
        final ManagedObjectReference leafEntity = remediateObjectsSpec.leafEntityRefs[0];
        return ManagedObjectUtil.isOfType(leafEntity, HostSystem.class);
    }

    /**
     * Initialize options for VM remediation.
     * Handle different options for tools upgrade.
     * @param remediateObjectsSpec remediation spec
     */
    private static void sanitizeVmRemediate(
            final RemediateObjectsSpec remediateObjectsSpec) {
        final UpdateManager.RemediationSpec remSpec = remediateObjectsSpec.remediationSpec;
        remSpec.option.targetVm = true;
        remSpec.option.hostScheduler = null;
        remSpec.option.hostUpgradeOptions = null;
        // The tools-on-power-cycle flag is cleared first so it ends up true only when the reboot
        // branch below sets it.
        remSpec.option.entityToolsUpgradeOption = null;
        remSpec.option.toolsUpgradeOnPowerCycle = null;
        // Excluded updates are dropped for VM remediation.
        remSpec.excludedUpdateId = null;

        final GuestRemediationScheduleOption guestScheduler =
                remSpec.option.guestScheduler;
        // A Boolean that is null counts as false, so only an explicit true selects the
        // tools-on-reboot branch.
        if (guestScheduler.upgradeToolsOnNextReboot != null &&
                guestScheduler.upgradeToolsOnNextReboot) {
            remSpec.option.toolsUpgradeOnPowerCycle = true;
            // Upgrading tools on next reboot replaces the guest schedule entirely and supplies a
            // rollback option with no snapshot and no memory dump.
            remSpec.option.guestScheduler = null;
            remSpec.option.guestRollback = new GuestRemediationRollbackOption();
            remSpec.option.guestRollback.createSnapshot = false;
            remSpec.option.guestRollback.takeMemoryDump = false;
        } else {
            // Each power state gets an action time derived from whether a time was supplied:
            // powerOpOnlineTime null gives "Immediate", any set time gives "Later".
            guestScheduler.powerOpOnline =
                    guestScheduler.powerOpOnlineTime == null
                    ? GuestRemediationScheduleOption.ActionTime.Immediate.name()
                    : GuestRemediationScheduleOption.ActionTime.Later.name();
            guestScheduler.powerOpOffline =
                    guestScheduler.powerOpOfflineTime == null
                    ? GuestRemediationScheduleOption.ActionTime.Immediate.name()
                    : GuestRemediationScheduleOption.ActionTime.Later.name();
            // The suspended state follows the same rule using powerOpSuspendedTime.
            guestScheduler.powerOpSuspended =
                    guestScheduler.powerOpSuspendedTime == null
                    ? GuestRemediationScheduleOption.ActionTime.Immediate.name()
                    : GuestRemediationScheduleOption.ActionTime.Later.name();
        }
    }

    /** Drop leaf entities when remediating a single host or VM. */
    private static void sanitizeLeafEntities(final RemediateObjectsSpec remediateObjectsSpec) {
        // Leaf entities are meaningful only for container targets; a direct host or VM target is
        // remediated on its own.
        if (ManagedObjectUtil.isOfType(remediateObjectsSpec.entityRef, HostSystem.class) ||
                ManagedObjectUtil.isOfType(remediateObjectsSpec.entityRef, VirtualMachine.class)) {
            remediateObjectsSpec.leafEntityRefs = null;
        }
    }

    /** Drop child hosts when staging a host directly. */
    private static void sanitizeLeafEntities(final ManagedObjectReference hostRef,
            final StagePatchesSpec stagePatchesSpec) {
        // Only a HostSystem reference clears child hosts; for other entity types the caller's
        // childHostRefs are sent unchanged.
        if (ManagedObjectUtil.isOfType(hostRef, HostSystem.class)) {
            stagePatchesSpec.childHostRefs = null;
        }
    }

   /**
    * Remote stage call; its duration is logged by RemoteInvocationTimingAspect.
    */
   ManagedObjectReference stage(final UpdateManager mo, final ManagedObjectReference[] entities,
         final ManagedObjectReference[] childHosts, final UpdateManager.StageSpec spec) {
      // The remote call is kept in its own method so the apply overloads share one place where the
      // stage invocation happens.
      return mo.stage(entities, childHosts, spec);
   }

   /**
    * Remote remediation precheck call; its duration is logged by RemoteInvocationTimingAspect.
    */
   ManagedObjectReference remediatePrecheck(final UpdateManager mo, final ManagedObjectReference[] entities) {
      // Returns the precheck task reference, which apply stores in result.task.
      return mo.remediatePrecheck(entities);
   }

   /**
    * Remote remediate call; its duration is logged by RemoteInvocationTimingAspect.
    */
   ManagedObjectReference remediate(final UpdateManager mo, final ManagedObjectReference[] entities,
         final ManagedObjectReference[] childHosts, final UpdateManager.RemediationSpec spec) {
      // childHosts may be null here after sanitizeLeafEntities cleared them for a single host or
      // VM target.
      return mo.remediate(entities, childHosts, spec);
   }

}
