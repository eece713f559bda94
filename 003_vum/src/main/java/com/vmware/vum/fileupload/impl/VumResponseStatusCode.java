package com.vmware.vum.fileupload.impl;

/** 
 * Enum for VUM response status codes 
 *
 * Any update to the reponse code mapping will have to be done here and 
 * in the user feedback layer getLocalizedResponseMsgByStatusCode()
 * Contained in the VumResponseHelper class
 * 
 */
public enum VumResponseStatusCode {

   // Success status codes
   SUCCESS(1001, "Success"), 

   /**
    * Codes 1001 to 1018 run consecutively, and 5001 to 5003 form a separate range. fromValue looks
    * constants up by number, so each number must stay unique or a later duplicate can never be
    * returned.
    */
   FAIL_ALREADY_EXISTS(1002, "Failure, A file already exists"), 

   FAIL_AUTH_INVALID_USER(
         1003, 
         "Failure, Authentication failed, not a valid user"), 

   FAIL_IMPROPER_PRIV(
         1004, 
         "Failure, AAuthorization failed, user doesn't have enough privileges to upload file"), 

   FAIL_AUTH_VUM_DISCONNECT(
         1005, 
         "Failure, Authentication failed, VUM Server couldn't be contacted"), 

   FAIL_INTEGRITY(
         1006, 
         "Failure, the file integrity check failed."), 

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

   /**
    * This is the only constant without a case in getLocalizedResponseMsgByStatusCode, so its
    * message is shown in toString form.
    */
   FAIL_CANCELED_BY_USER(
         5001, 
         "Operation cancelled by user"), 

   FAIL_INVALID_PARAMETERS_USER(5002, "Invalid OR missing request parameters"), 

   /**
    * fromValue returns this for any number no constant carries, e.g. fromValue(1019) or
    * fromValue(0).
    */
   FAIL_UNKNOWN_USER(5003, "Unexpected error"), 
   /**
    * The lone semicolon closes the constant list. Because a trailing comma before it is legal, new
    * constants can be added above without editing this line.
    */
   ;

   // ===========================================================================
   // Fields
   // ===========================================================================

   //-------------------------
   // static fields 
   //-------------------------

   /** format of String rep. of the status code object */
   private static final String STRING_REP_FORMAT = "statusCode - %1$d, message - %2$s";

   //-------------------------
   // instance fields
   //-------------------------

   /** The value of the status code */
   private final int _value;

   /** description of the status code object */
   private final String _description;

   // ===========================================================================
   // Methods
   // ===========================================================================

   //-------------------------
   // Constructors 
   //-------------------------

   /**
    * Creates a new instance of <code>VumResponseStatusCode</code> with
    * the specified value and description.
    * 
    * @param value The value of the status code
    * @param description description of the status code object
    * */
   private VumResponseStatusCode(int value, String description) {
      _value = value;
      _description = description;
   }   

   //-------------------------
   // instance methods
   //-------------------------

   /**
    * Returns the value of this <code>VumResponseStatusCode</code>.
    * 
    * @return the value of this <code>VumResponseStatusCode</code>.
    */
   public int getValue() {
      // The numeric code, e.g. 1001 for SUCCESS. This is the value fromValue matches on.
      return _value;
   }

   //-------------------------
   // static methods
   //-------------------------

   /**
    * Return the <code>VumResponseStatusCode</code> that matches the specified
    * value.
    * 
    * @param value The value to convert to <code>VumResponseStatusCode</code>
    * @return The <code>VumResponseStatusCode</code> that matches the value.
    */
   public static VumResponseStatusCode fromValue(int value) {
      // Linear scan in declaration order, so the first constant with the value wins. values()
      // returns a fresh array copy on every call.
      for (VumResponseStatusCode sCode : VumResponseStatusCode.values()) {
         if (sCode.getValue() == value) {
            return sCode;
         }
      }

      // Failed to find the status code corresponding to the value.
      return FAIL_UNKNOWN_USER;
   }

   //-------------------------
   // Overriding object's methods 
   //-------------------------

   /**
    * Returns the String representation of this <code>VumResponseStatusCode</code>
    * @return String representation of this <code>VumResponseStatusCode</code>.
    */
   @Override
   public String toString() {
      // For example, SUCCESS formats as "statusCode - 1001, message - Success". This text is also
      // the fallback message in VumResponseHelper.
      return String.format(STRING_REP_FORMAT, _value, _description);
   }
}
