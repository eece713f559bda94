// Stand-in for the integrity server SDK type, members the project calls only.
package com.vmware.vim.binding.integrity;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

/**
 * Details of a patch recall: the recalled updates, their fixes and what they affect.
 */
public class PatchRecallDetailInfo {
   public int[] recalledIDs;
   public RecallFixDetail[] resolutions;
   public BaselineManager.UpdateBaselinesGroup[] affectedBaselines;
   public ManagedObjectReference[] affectedHosts;

   public int[] getRecalledIDs() {
      return recalledIDs;
   }

   public RecallFixDetail[] getResolutions() {
      return resolutions;
   }

   public BaselineManager.UpdateBaselinesGroup[] getAffectedBaselines() {
      return affectedBaselines;
   }

   public ManagedObjectReference[] getAffectedHosts() {
      return affectedHosts;
   }
}
