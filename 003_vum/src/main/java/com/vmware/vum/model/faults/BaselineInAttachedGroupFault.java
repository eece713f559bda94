/*
 * Checked exception carrying only the text passed in as its detail message.
 */
package com.vmware.vum.model.faults;

public class BaselineInAttachedGroupFault extends Exception {
   private static final long serialVersionUID = 1L;

   public BaselineInAttachedGroupFault(String string) {
      super(string);
   }
}
