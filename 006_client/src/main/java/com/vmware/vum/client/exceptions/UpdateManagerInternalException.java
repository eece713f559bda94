/*
 * Unchecked exception that carries only a message.
 */
package com.vmware.vum.client.exceptions;

public class UpdateManagerInternalException extends RuntimeException {

   public UpdateManagerInternalException(final String message) {
      super(message);
   }
}
