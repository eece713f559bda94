/*
 * Unchecked exception that wraps the underlying cause with a localized message read from the
 * adapter's resource strings.
 */
package com.vmware.vum.client.exceptions;

import com.vmware.vum.client.util.UpdateManagerAdapterUtil;

public class UpdateManagerConnectionException extends RuntimeException {

   private static final long serialVersionUID = 1L;
   
   public UpdateManagerConnectionException(Throwable cause) {
      super(UpdateManagerAdapterUtil.getLocalizedString(
               "error.connectionToVum"), cause);
   }
}
