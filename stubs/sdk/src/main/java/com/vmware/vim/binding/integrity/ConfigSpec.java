// Stand-in for the integrity server SDK type, members the project calls only.
package com.vmware.vim.binding.integrity;

/**
 * Server configuration: remediation options of hosts and of virtual machines.
 */
public class ConfigSpec {
   public HostRemediationScheduleOption hostRemediationScheduleOption;
   public GuestRemediationRollbackOption guestRemediationRollbackOption;

   public HostRemediationScheduleOption getHostRemediationScheduleOption() {
      return hostRemediationScheduleOption;
   }

   public GuestRemediationRollbackOption getGuestRemediationRollbackOption() {
      return guestRemediationRollbackOption;
   }

   public void setGuestRemediationRollbackOption(GuestRemediationRollbackOption guestRemediationRollbackOption) {
      this.guestRemediationRollbackOption = guestRemediationRollbackOption;
   }
}
