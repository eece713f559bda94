/*
 * Builds the pieces of the file-upload servlet's response. FILEUPLOAD_RESP is a String.format
 * template whose positional slots take the status code, the message and the file id, in that
 * order. getLocalizedResponseMsgByStatusCode turns a VumResponseStatusCode into that message text
 * by looking up a bundle key through VumUtil, and falls back to the enum's own toString text for
 * codes with no key.
 */
package com.vmware.vum.fileupload.impl;

import com.vmware.vum.util.VumUtil;

/**
 * Exposes helper methods for returning VUM fileupload servlet reponse
 * 
 * 
 */
public final class VumResponseHelper {

  // Response structure that has status code, message and file id
  public static final String FILEUPLOAD_RESP = "<?xml version=\"1.0\" ?>"
                                               + "<response>"
                                               + "<statusCode>%1$s</statusCode>"
                                               + "<message>%2$s</message>"
                                               + "<file-id>%3$s</file-id>"
                                               + "</response>";

  // hide default constructor
  private VumResponseHelper() {

  }

  /**
   * Returns the localized user facing message for a status code.
   * 
   * @param statusCode status code to describe
   * 
   * @return localized message from the bundle, or the status code's string
   *         representation if no message is mapped
   */

  public static String getLocalizedResponseMsgByStatusCode(
                                                           VumResponseStatusCode statusCode) {
    // Switching on a null statusCode throws NullPointerException before any case is checked, so
    // callers must pass a real code.
    switch (statusCode) {
      case SUCCESS:
        return VumUtil.getLocalizedString("fileupload.success");
      case FAIL_ALREADY_EXISTS:
        return VumUtil.getLocalizedString("fileupload.fail.fileAlreadyExists");
      case FAIL_AUTH_INVALID_USER:
        return VumUtil.getLocalizedString("fileupload.fail.invalidUser");
      case FAIL_IMPROPER_PRIV:
        return VumUtil.getLocalizedString("fileupload.fail.improperPriviledge");
      case FAIL_AUTH_VUM_DISCONNECT:
        return VumUtil.getLocalizedString("fileupload.fail.vumDisconnected");
      case FAIL_INTEGRITY:
        return VumUtil.getLocalizedString("fileupload.fail.integrity");
      case FAIL_NOT_ENOUGH_SPACE:
        return VumUtil.getLocalizedString("fileupload.fail.notEnoughSpace");
      // This key is the same one used for FAIL_INVALID_PARAMETERS_USER, so both codes show
      // identical text.
      case FAIL_INVALID_PARAMETERS:
        return VumUtil.getLocalizedString("fileupload.fail.invalidOrMissingParamteres");
      case FAIL_EXTRACT_ERROR:
        return VumUtil.getLocalizedString("fileupload.fail.extractError");
      case FAIL_INVALID_SESSION:
        return VumUtil.getLocalizedString("fileupload.fail.invalidSession");
      case FAIL_INVALID_JOBID:
        return VumUtil.getLocalizedString("fileupload.fail.invalidJobId");
      case SUCCESS_JOB_RUNNING:
        return VumUtil.getLocalizedString("fileupload.success.jobIsRunning");
      case ERR_UNKNOWN:
        return VumUtil.getLocalizedString("fileupload.fail.unknown");
      case FAIL_CHECKSUM:
        return VumUtil.getLocalizedString("fileupload.fail.checksum");
      case FAIL_PERSIST:
        return VumUtil.getLocalizedString("fileupload.fail.persist");
      case FAIL_UNSUPPORTED:
        return VumUtil.getLocalizedString("fileupload.fail.unsupportedFileExt");
      case FAIL_UNSUPPORTED_REL:
        return VumUtil.getLocalizedString("fileupload.fail.unsupportedUpgradeRelease");
      case FAIL_DUPLICATE:
        return VumUtil.getLocalizedString("fileupload.fail.duplicate");
      case FAIL_INVALID_PARAMETERS_USER:
        return VumUtil.getLocalizedString("fileupload.fail.invalidOrMissingParamteres");
      // VumResponseStatusCode.fromValue returns FAIL_UNKNOWN_USER for any unmatched number, so an
      // unrecognised numeric code ends up here with the fileupload.error.unknown key, not the
      // fileupload.fail.unknown key used by ERR_UNKNOWN.
      case FAIL_UNKNOWN_USER:
        return VumUtil.getLocalizedString("fileupload.error.unknown");
      // Codes without a case, such as FAIL_CANCELED_BY_USER, get the enum's formatted text, here
      // "statusCode - 5001, message - Operation cancelled by user".
      default:
        return statusCode.toString();
    }
  }
}
