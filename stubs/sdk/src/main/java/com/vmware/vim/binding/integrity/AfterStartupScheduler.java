// Stand-in for the integrity server SDK type, members the project calls only.
package com.vmware.vim.binding.integrity;

/**
 * Runs a task the given minutes after the server starts.
 */
public class AfterStartupScheduler extends Scheduler {
   public int minute;
}
