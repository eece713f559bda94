/*
 * Checked exception without a message constructor, so getMessage() returns null; details go in its
 * four public fields.
 */
package com.vmware.vum.model.faults;

public class BaselineConflictFault extends Exception {
   private static final long serialVersionUID = 1L;

   public int    existingBaselineKey;
   public String existingBaselineName;
   public int    replacementBaselineKey;
   public String replacementBaselineName;
}
