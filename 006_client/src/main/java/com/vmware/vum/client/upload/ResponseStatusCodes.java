/*
 * Lists the status codes of the upload flow, each with a number and a message: 1001–1018 as
 * reported by VUM, and 5001–5004 produced on this side. fromValue maps a number taken from an
 * endpoint reply back to a constant. getValue and getDescription supply the fields of the JSON
 * that the servlet returns.
 */
package com.vmware.vum.client.upload;

/**
 * Status codes for successful/failed response events.
 */
public enum ResponseStatusCodes {

   // Upload error codes provided by VUM
   SUCCESS(1001, "Success"),
   FAIL_ALREADY_EXISTS(1002, "Failure, A file already exists"),
   FAIL_AUTH_INVALID_USER(1003, "Failure, Authentication failed, not a valid user"),
   FAIL_IMPROPER_PRIV(1004, "Failure, AAuthorization failed, user doesn't have enough privileges to upload file"),
   FAIL_AUTH_VUM_DISCONNECT(1005, "Failure, Authentication failed, VUM Server couldn't be contacted"),
   FAIL_INTEGRITY(1006, "Failure, the file integrity check failed."),
   FAIL_NOT_ENOUGH_SPACE(1007, "Failure, not enough space to upload the file."),
   FAIL_INVALID_PARAMETERS(1008, "Failure, Invalid OR missing parameters"),
   FAIL_EXTRACT_ERROR(1009, "Failure, Script or Package.xml couldn't be extracted."),
   FAIL_INVALID_SESSION(1010, "Failure, Invalid session, please login again"),
   FAIL_INVALID_JOBID(1011, "Failure, Invalid job-id, please try a valid job-id in the request"),
   SUCCESS_JOB_RUNNING(1012, "Success, Job is accepted, job is still running"),
   ERR_UNKNOWN(1013, "Failure, Unknown Error"),
   FAIL_CHECKSUM(1014, "Failure, invalid checksum."),
   FAIL_PERSIST(1015, "Failure, unable to persist package. Please check if the patch store has enough space or if the package is already imported."),
   FAIL_UNSUPPORTED(1016, "Failure, unsupported file extension."),
   FAIL_UNSUPPORTED_REL(1017, "Failure, upgrade release not supported by this version of Update Manager."),
   FAIL_DUPLICATE(1018, "Failure, the file was previously imported."),
   
   // Additional error codes for H5C side
   FAIL_CANCELED_BY_USER(5001, "Operation cancelled by user"),
   FAIL_INVALID_PARAMETERS_USER(5002, "Invalid or missing request parameters"),
   FAIL_UNKNOWN_USER(5003, "Unexpected error"),
   FAIL_UNAUTHORIZED_USER(5004, "User not authorized for file upload");

   /**
    * For SUCCESS this yields "statusCode - 1001, message - Success", which is the text log lines
    * show when they concatenate a code.
    */
   private static final String STRING_REP_FORMAT = "statusCode - %1$d, message - %2$s";
   /**
    * Must be unique across constants, because fromValue returns the first match.
    */
   private final int value;
   private final String description;

   private ResponseStatusCodes(final int value, final String description) {
      this.value = value;
      this.description = description;
   }

   /**
    * @return the status code value.
    */
   public int getValue() {
      return value;
   }

   /**
    * @return user-friendly event description.
    */
   public String getDescription() {
      return description;
   }

   /**
    * Looks up the response code based on the int value
    * 
    * @param value
    *           to be used to lookup the response code
    * @return ResponseStatusCodes matching the int value
    */
   public static ResponseStatusCodes fromValue(int value) {
      // Linear scan over all 22 constants. A number with no constant, such as 1019 or 0, falls
      // back to FAIL_UNKNOWN_USER instead of throwing, so callers cannot tell an unknown code
      // apart from a local unexpected error.
      for (ResponseStatusCodes sCode : ResponseStatusCodes.values()) {
         if (sCode.getValue() == value) {
            return sCode;
         }
      }

      return FAIL_UNKNOWN_USER;
   }

   @Override
   public String toString() {
      return String.format(STRING_REP_FORMAT, value, description);
   }
}
