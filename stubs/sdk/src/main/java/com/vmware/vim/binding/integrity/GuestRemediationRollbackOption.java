// Stand-in for the integrity server SDK type, members the project calls only.
package com.vmware.vim.binding.integrity;

/**
 * Snapshot options of virtual machine remediation.
 */
public class GuestRemediationRollbackOption {
   public Boolean createSnapshot;
   public Integer hoursToKeepSnapshot;
   public String snapshotName;
   public String snapshotDesc;
   public Boolean takeMemoryDump;

   public Boolean isCreateSnapshot() {
      return createSnapshot;
   }

   public Integer getHoursToKeepSnapshot() {
      return hoursToKeepSnapshot;
   }

   public void setCreateSnapshot(Boolean createSnapshot) {
      this.createSnapshot = createSnapshot;
   }

   public void setHoursToKeepSnapshot(Integer hoursToKeepSnapshot) {
      this.hoursToKeepSnapshot = hoursToKeepSnapshot;
   }
}
