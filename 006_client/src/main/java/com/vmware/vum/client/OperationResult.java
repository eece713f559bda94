package com.vmware.vum.client;

/**
 * Outcome of an operation, returned to the client as JSON. A new result has success false and no
 * error.
 */
public class OperationResult {

   private boolean success;
   private String errorMessage;
   private ErrorKind errorKind;

   public OperationResult() {
   }

   /**
    * A failed result with the given message and failure category.
    */
   public OperationResult(String errorMessage, ErrorKind errorKind) {
      this.success = false;
      this.errorMessage = errorMessage;
      this.errorKind = errorKind;
   }

   public boolean isSuccess() {
      return success;
   }

   public void setSuccess(boolean success) {
      this.success = success;
   }

   public String getErrorMessage() {
      return errorMessage;
   }

   public void setErrorMessage(String errorMessage) {
      this.errorMessage = errorMessage;
   }

   public ErrorKind getErrorKind() {
      return errorKind;
   }
}
