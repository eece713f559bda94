// Stand-in for the integrity server SDK type, members the project calls only.
package com.vmware.vim.binding.integrity;

/**
 * The updates that fix one recalled update.
 */
public class RecallFixDetail {
   public int recallID;
   public int[] recallResolutions;

   public int getRecallID() {
      return recallID;
   }

   public int[] getRecallResolutions() {
      return recallResolutions;
   }
}
