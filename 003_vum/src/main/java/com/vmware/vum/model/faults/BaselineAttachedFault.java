/*
 * Checked exception whose text becomes the detail message returned by getMessage().
 */
package com.vmware.vum.model.faults;

public class BaselineAttachedFault extends Exception {
   private static final long serialVersionUID = 1L;

   public BaselineAttachedFault(String string) {
      super(string);
   }
}
