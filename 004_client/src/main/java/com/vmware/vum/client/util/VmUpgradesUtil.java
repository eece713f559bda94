/*
 * Static helpers for VM upgrade decisions. They find the built-in upgrade baseline for a target
 * component and test whether a baseline id is attached to an entity, either through the all-flags
 * search or the direct search. They also map tools status strings to VmToolsStatus, compare VM and
 * host hardware versions, and count VMs that can be upgraded. Baseline lookups go through the
 * BaselineManager obtained from VumService. Both attachment checks share one query helper and one
 * id search, and differ only in the three search-spec flags. getVmsForUpgradeCount applies
 * getVmHardwareStatus to each VM.
 */
package com.vmware.vum.client.util;

import com.vmware.vim.binding.integrity.BaselineInfo;
import com.vmware.vim.binding.integrity.BaselineManager;
import com.vmware.vim.binding.integrity.SoftwareUpdateInfo;
import com.vmware.vim.binding.integrity.UpgradeBaselineSpec;
import com.vmware.vim.binding.vim.vm.ToolsConfigInfo;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vum.client.VmHardwareStatus;
import com.vmware.vum.client.compliance.dto.VmToolsStatus;
import com.vmware.vum.client.exceptions.UpdateManagerException;
import com.vmware.vum.client.remoting.VumService;

import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.util.StringUtils;

public final class VmUpgradesUtil {

   public static final String CONNECTION_STATE_PROPERTY = "runtime.connectionState";
   public static final String TOOLS_UPGRADE_POLICY_PROPERTY = "config.tools.toolsUpgradePolicy";
   /**
    * This sentinel marks a version as unknown, and getVmHardwareStatus treats it the same as null.
    */
   public static final int UNKNOWN_VERSION = -1;
   
   public static final String VM_NAME_PROPERTY = "name";
   public static final String VM_HOST_NAME_PROPERTY = "hostName";
   public static final String VM_IS_NORMAL_PROPERTY = "isNormalVM";

   private static final Log LOG = LogFactory.getLog(VmUpgradesUtil.class);
    
   private VmUpgradesUtil() {
      // Hide constructor
   }

   /**
    * Retrieves the built-in upgrade baseline for the given target component.
    *
    * @param vumService
    * @param targetType entity type for which the baseline should be retrieved.
    * @return The predefined baseline.
    */
   public static BaselineInfo findPredefinedBaseline(VumService vumService, 
         SoftwareUpdateInfo.TargetComponent targetType) throws UpdateManagerException {
      BaselineInfo result = null;
      BaselineInfo[] allBaselines = vumService.getBaselineManager().getBaseline();

      for (BaselineInfo baseline : allBaselines) {
         // Only built-in baselines whose spec is an UpgradeBaselineSpec are considered, which
         // makes the cast below valid.
         if (!baseline.builtin || !(baseline.spec instanceof UpgradeBaselineSpec)) {
            continue;
         }
         UpgradeBaselineSpec baselineSpec = (UpgradeBaselineSpec) baseline.spec;
         // The enum constant's name is compared with the stored target component string, and the
         // first matching baseline wins.
         if (targetType.name().equals(baselineSpec.attribute.targetComponent)) {
            result = baseline;
            break;
         }
      }
      
      // No match is reported as an exception rather than a null return.
      if (result == null) {
         throw new UpdateManagerException("Predefined baseline of type " + targetType.name() + " not found");
      }

     return result;
   }
   
   /**
    * Checks whether a baseline is attached to the provided context object,
    * searching with all search spec flags enabled.
    *
    * @param contextObject
    * @param baselineId
    * @return true if the baseline is attached to the provided context object.
    */
   public static boolean isBaselineAttached(VumService vumService, ManagedObjectReference contextObject, int baselineId) {

      BaselineManager.BaselinesSearchSpec isAttachedSpec =
            new BaselineManager.BaselinesSearchSpec(true,
                  true,
                  true);

      BaselineManager.TargetBaselineGroup[] attachedBaselines =
            findAttachedBaslinesBySpec(vumService, contextObject, isAttachedSpec);

      // The two attachment checks share this search and differ only in the spec passed to the
      // query.
      return findInAttachedBaselines(baselineId, attachedBaselines);
   }
   
   /**
    * Checks whether a baseline is attached directly to the provided context object,
    * searching with all search spec flags disabled.
    *
    * @param contextObject
    * @param baselineId
    * @return true if the baseline is attached to the provided context object.
    */
   public static boolean isBaselineAttachedDirectly(VumService vumService, ManagedObjectReference contextObject, int baselineId) {

      BaselineManager.BaselinesSearchSpec isAttachedSpec =
            new BaselineManager.BaselinesSearchSpec(false,
                  false,
                  false);

      BaselineManager.TargetBaselineGroup[] attachedBaselines =
            findAttachedBaslinesBySpec(vumService, contextObject, isAttachedSpec);

      return findInAttachedBaselines(baselineId, attachedBaselines);
   }

   private static BaselineManager.TargetBaselineGroup[] findAttachedBaslinesBySpec(VumService vumService,
         ManagedObjectReference contextObject, BaselineManager.BaselinesSearchSpec spec) {
      BaselineManager baselineManager = vumService.getBaselineManager();
      return baselineManager.queryForEntity(contextObject, spec);
   }

   private static boolean findInAttachedBaselines(int baselineId,
         BaselineManager.TargetBaselineGroup[] attachedBaselines) {
      // A null or empty query result means nothing is attached, so the answer is false.
      if (attachedBaselines == null || attachedBaselines.length == 0) {
         return false;
      }
      for (BaselineManager.TargetBaselineGroup attachedBaseline : attachedBaselines) {
         // Groups without ids are skipped instead of failing.
         if (attachedBaseline.baselineId == null) {
            continue;
         }
         for (int id : attachedBaseline.baselineId) {
            // The search stops at the first group containing the id.
            if (baselineId == id) {
               return true;
            }
         }
      }
      return false;
   }

   public static VmToolsStatus parseVumVmToolsStatus(String vmToolsStatus){
      // This covers both null and "", which map to UNKNOWN without logging.
      if (StringUtils.isEmpty(vmToolsStatus)){
         return VmToolsStatus.UNKNOWN;
      }

      switch (vmToolsStatus) {
         case "guestToolsUnmanaged":
            return VmToolsStatus.GUEST_MANAGED;
         case "guestToolsNotInstalled":
            return VmToolsStatus.NOT_INSTALLED;
         case "guestToolsCurrent":
         // Current tools and supported newer tools both count as up to date.
         case "guestToolsSupportedNew": 
            return VmToolsStatus.UP_TO_DATE;
         case "guestToolsNeedUpgrade":
         case "guestToolsSupportedOld": 
            return VmToolsStatus.UPGRADE_AVAILABLE;     
         case "guestToolsBlacklisted":
         case "guestToolsTooNew":
         case "guestToolsTooOld": 
            return VmToolsStatus.VERSION_UNSUPPORTED;
         // Any unlisted status string is logged and treated as UNKNOWN instead of failing.
         default: 
            LOG.error(String.format("Unsupported VM tools status:%s. Evaluating to Unknown status.",vmToolsStatus));
            return VmToolsStatus.UNKNOWN;
      }  
   }

   public static boolean parseAutoUpdateOnRebootStatus(String dataServiceResponse){
      // The match is an exact, case-sensitive comparison with the upgradeAtPowerCycle name. A null
      // or empty response yields false.
      return ToolsConfigInfo.UpgradePolicy.upgradeAtPowerCycle.name().equals(dataServiceResponse);
   }

   public static VmHardwareStatus getVmHardwareStatus(Integer vmVersion, Integer hostVersion){
      // The null checks must come before the comparisons with UNKNOWN_VERSION, because those
      // comparisons unbox the Integer and would throw on null.
      if (vmVersion == null || vmVersion == UNKNOWN_VERSION || hostVersion == null || hostVersion == UNKNOWN_VERSION){
         return VmHardwareStatus.UNKNOWN;
      }

      // Only a strictly lower VM version is upgradable. For example, VM 13 on host 14 gives
      // UPGRADE_AVAILABLE, while 14 on 14 or 15 on 14 gives UP_TO_DATE.
      if (vmVersion < hostVersion){
         return VmHardwareStatus.UPGRADE_AVAILABLE;
      }else {
         return VmHardwareStatus.UP_TO_DATE;
      }
   }

   public static int getVmsForUpgradeCount(ManagedObjectReference[] vms, Map<Object, Integer> vmVersions,  
         Map<Object, Integer> hostVersions){

      int counter = 0;
      // If the array or either map is null, the count is 0 rather than an exception.
      if (vms == null || vmVersions == null || hostVersions == null){
         return 0;
      } else {
         for (ManagedObjectReference vm : vms) {
            // Both maps are looked up with the same VM reference, so they must be keyed by VM
            // references that compare equal to the array elements.
            Integer vmVersion = vmVersions.get(vm);
            Integer hostVersion = hostVersions.get(vm);
            // VMs missing from either map are not counted. UNKNOWN_VERSION is excluded here,
            // matching getVmHardwareStatus.
            if (getVmHardwareStatus(vmVersion, hostVersion) == VmHardwareStatus.UPGRADE_AVAILABLE){
               counter++;
            }
         }
      }

      return counter;
   }

}
