/*
 * Checked exception; callers must catch or declare it, and its text becomes getMessage().
 */
package com.vmware.vum.model.faults;

public class BaselineGroupAttachedFault extends Exception {
   private static final long serialVersionUID = 1L;

   public BaselineGroupAttachedFault(String string) {
      super(string);
   }
}
