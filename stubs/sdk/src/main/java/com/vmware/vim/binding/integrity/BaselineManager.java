// Stand-in for the integrity server SDK type, members the project calls only.
package com.vmware.vim.binding.integrity;

import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

/**
 * Manages baselines, their updates and their attachment to entities.
 */
public interface BaselineManager extends ManagedObject {

   BaselineInfo[] getBaseline();

   BaselineInfo[] get(int[] keys);

   /**
    * Returns the key of the new baseline.
    */
   int create(BaselineSpec spec);

   void set(BaselineInfo info);

   void delete(int key);

   void assignToEntity(ManagedObjectReference entity, int[] baselineKeys);

   void removeFromEntity(ManagedObjectReference entity, int[] baselineKeys);

   AssignedEntityGroup[] queryAssignedEntity(int[] baselineKeys);

   TargetBaselineGroup[] queryForEntity(ManagedObjectReference entity, BaselinesSearchSpec spec);

   UpdateGroup[] queryUpdates(int[] baselineKeys);

   UpdateBaselinesGroup[] queryBaselinesForUpdate(int[] updateKeys);

   VmToolsStatus[] queryVMToolsStatus(ManagedObjectReference[] entities);

   VmHWScanResult[] queryVMHWScanResult(ManagedObjectReference[] entities, int baselineKey);

   public class BaselinesSearchSpec {
      public boolean inheritFromParent;
      public boolean includeChild;
      public boolean includeGroups;

      public BaselinesSearchSpec() {
      }

      public BaselinesSearchSpec(boolean inheritFromParent, boolean includeChild, boolean includeGroups) {
         this.inheritFromParent = inheritFromParent;
         this.includeChild = includeChild;
         this.includeGroups = includeGroups;
      }
   }

   public class AssignedEntityGroup {
      public int key;
      public ManagedObjectReference[] entity;
   }

   public class TargetBaselineGroup {
      public ManagedObjectReference entity;
      public int[] baselineId;

      public int[] getBaselineId() {
         return baselineId;
      }
   }

   public class UpdateGroup {
      public int baseline;
      public int[] updateId;
   }

   public class UpdateBaselinesGroup {
      public int update;
      public int[] baseline;

      public int getUpdate() {
         return update;
      }

      public int[] getBaseline() {
         return baseline;
      }
   }

   public class VmToolsStatus {
      public ManagedObjectReference vm;
      public String toolsStatus;

      public ManagedObjectReference getVm() {
         return vm;
      }
   }

   public class VmHWScanResult {
      public ManagedObjectReference vm;
      public int vmHWVersion;
      public int baselineHWVersion;
   }

   BaselineEntityUpdateInfo[] queryUpdatesForEntityBaseline(ManagedObjectReference[] entities, int baselineKey);

   public class BaselineEntityUpdateInfo {
      public ManagedObjectReference entity;
      public boolean baselineApplicable;
      public int[] update;
   }
}
