// Stand-in for the integrity server SDK type, members the project calls only.
package com.vmware.vim.binding.integrity;

/**
 * The updates of a patch baseline: fixed ids, excluded ids and the query of a dynamic baseline.
 */
public class BaselineSoftwareUpdates {
   public int[] updateId;
   public int[] excludedUpdateId;
   public UpdateManager.SearchSpec query;
}
