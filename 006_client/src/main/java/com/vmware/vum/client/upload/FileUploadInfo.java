package com.vmware.vum.client.upload;

import java.security.KeyStore;

/**
 * Settings for one upload, built per request. File size is a string that is sent unchanged. The
 * thumbprint is read only when shouldTrustThumbprint returns true.
 */
interface FileUploadInfo {
   /**
    * @return the login address
    */
   String getLoginAddress();

   /**
    * @return the upload address
    */
   String getUploadAddress();


   /**
    * @return the trustedKeystore
    */
   KeyStore getTrustedKeystore();

   /**
    * @return the userName
    */
   String getUserName();


   /**
    * @return the sessionId
    */
   String getSessionId();


   /**
    * @return the fileSize
    */
   String getFileSize();

   /**
    * @return the fileType
    */
   String getFileType();

   /**
    * @return the fileName
    */
   String getFileName();

   /**
    * @return whether the trusted thumbprint should be used
    */
   boolean shouldTrustThumbprint();

   /**
    * @return the trustedThumbprint
    */
   String getTrustedThumbprint();

}
