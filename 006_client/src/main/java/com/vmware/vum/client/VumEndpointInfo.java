/*
 * Holds the SDK URL, the file upload URL with its certificate thumbprint, and the version, as
 * returned by VumVcService. All four are set once in the constructor and exposed as public final
 * fields.
 */
package com.vmware.vum.client;

public class VumEndpointInfo {

   public final String sdkEndpointUrl;
   public final String fileUploadEndpointUrl;
   public final String fileUploadEndpointThumbprint;
   public final String version;

   public VumEndpointInfo(final String sdkEndpointUrl, final String fileUploadEndpointUrl, 
         final String fileUploadEndpointThumbprint, final String version) {
      this.sdkEndpointUrl = sdkEndpointUrl;
      this.fileUploadEndpointUrl = fileUploadEndpointUrl;
      this.fileUploadEndpointThumbprint = fileUploadEndpointThumbprint;
      this.version = version;
   }
}
