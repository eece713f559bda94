// Stand-in for the integrity server SDK type, members the project calls only.
package com.vmware.vim.binding.integrity;

import java.util.Calendar;

/**
 * Runs a task once.
 */
public class OnceScheduler extends Scheduler {
   public Calendar runAt;
}
