// Stand-in for the integrity server SDK type, members the project calls only.
package com.vmware.vim.binding.integrity;

/**
 * Options of remediation.
 */
public class VcIntegrityRemediateOption extends VcIntegrityStageOption {
   public HostRemediationScheduleOption hostScheduler;
   public GuestRemediationScheduleOption guestScheduler;
   public GuestRemediationRollbackOption guestRollback;
   public EntityToolsUpgradeOption[] entityToolsUpgradeOption;
   public Boolean toolsUpgradeOnPowerCycle;
   public HostUpgradeOptionManager.Options[] hostUpgradeOptions;
   public Boolean checkHostHealthAfterInstallation;
}
