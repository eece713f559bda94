/*
 * Immutable holder for one upload-endpoint reply: the Set-Cookie header, the mapped status and the
 * file id. FileUploadClient builds it through the two createWith factories; the short one, used
 * for failures detected locally, leaves the cookie and file id null.
 */
package com.vmware.vum.client.upload;

import org.apache.http.Header;

/**
 * Upload response event.
 */
public final class FileUploadResponse {

   /**
    * Null when the reply set no cookie or the failure was detected locally.
    */
   private final Header sessionCookie;
   private final ResponseStatusCodes statusCode;
   private final String fileId;

   private FileUploadResponse(final Header cookie, final ResponseStatusCodes status, final String fileId) {
      this.statusCode = status;
      this.sessionCookie = cookie;
      this.fileId = fileId;
   }

   /**
    * @return the session cookie
    */
   public Header getSessionCookie() {
      return sessionCookie;
   }

   /**
    * @return the status code
    */
   public ResponseStatusCodes getStatusCode() {
      return statusCode;
   }

   /**
    * @return the fileId identifying the file on VUM
    */
   public String getFileId() {
      return fileId;
   }

   public static FileUploadResponse createWith(final Header cookie, final ResponseStatusCodes status, final String fileId) {
      return new FileUploadResponse(cookie, status, fileId);
   }

   public static FileUploadResponse createWith(final ResponseStatusCodes status) {
      return createWith(null, status, null);
   }
}
