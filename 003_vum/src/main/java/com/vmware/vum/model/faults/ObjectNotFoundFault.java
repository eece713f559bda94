/*
 * Checked exception whose constructor passes its text on as the detail message.
 */
package com.vmware.vum.model.faults;

public class ObjectNotFoundFault extends Exception {
   private static final long serialVersionUID = 1L;

   public ObjectNotFoundFault(String string) {
      super(string);
   }
}
