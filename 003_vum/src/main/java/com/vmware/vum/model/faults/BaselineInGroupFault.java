/*
 * Checked exception whose single constructor sets the detail message.
 */
package com.vmware.vum.model.faults;

public class BaselineInGroupFault extends Exception {
   private static final long serialVersionUID = 1L;

   public BaselineInGroupFault(String string) {
      super(string);
   }
}
