// Stand-in for the integrity server SDK type, members the project calls only.
package com.vmware.vim.binding.integrity;

import java.util.Calendar;

/**
 * When a server task runs.
 */
public class Scheduler {
   public Calendar activeTime;
   public Calendar expireTime;

   public Scheduler() {
   }

   public Scheduler(Calendar activeTime, Calendar expireTime) {
      this.activeTime = activeTime;
      this.expireTime = expireTime;
   }
}
