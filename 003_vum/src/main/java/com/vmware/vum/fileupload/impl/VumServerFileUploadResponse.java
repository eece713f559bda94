package com.vmware.vum.fileupload.impl;

import org.apache.http.Header;

/**
 * Holds the VUM server response returned by the fileupload servlet.
 */
public class VumServerFileUploadResponse {

   /** The vum server response status code*/
   public VumResponseStatusCode statusCode;   
   /**
    * VUM SERVER file id of the stored file, or null if the response
    *  contains none.
    */
   public String fileId;   
   /**
    * The VUM server session cookie from the Set-Cookie header.
    */
   public Header sessionCoockie;
   
}
