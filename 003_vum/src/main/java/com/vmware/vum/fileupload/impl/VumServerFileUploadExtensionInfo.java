package com.vmware.vum.fileupload.impl;

/**
 * Connection info for the VUM server file upload servlet.
 */
public class VumServerFileUploadExtensionInfo {
   /** Base url pointing to the Vum fileupload servlet. */
   public String url;
   /** Thumbprint of the server certificate. */
   public String serverThumbprint;
}
