// Stand-in for the integrity server SDK type, members the project calls only.
package com.vmware.vim.binding.integrity;

import java.util.Calendar;

/**
 * When virtual machines in each power state are remediated.
 */
public class GuestRemediationScheduleOption {
   public String scheduledTaskName;
   public String scheduledTaskDescription;
   public Boolean includeSuspendedVM;
   public String powerOpOnline;
   public Calendar powerOpOnlineTime;
   public String powerOpOffline;
   public Calendar powerOpOfflineTime;
   public String powerOpSuspended;
   public Calendar powerOpSuspendedTime;
   public Boolean upgradeToolsOnNextReboot;

   public enum ActionTime {
      Immediate,
      Later
   }
}
