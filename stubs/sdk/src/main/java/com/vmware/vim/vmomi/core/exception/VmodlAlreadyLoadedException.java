// Stand-in for the SOAP client runtime SDK type, members the project calls only.
package com.vmware.vim.vmomi.core.exception;

/**
 * Thrown when a type package is loaded a second time.
 */
public class VmodlAlreadyLoadedException extends RuntimeException {

   public VmodlAlreadyLoadedException(String message) {
      super(message);
   }
}
