/*
 * Carries a cluster URI, eula strings, download URLs and an upload URL.
 */
package com.vmware.vum.client.firmware.dto;

public class FirmwareDetailsModel {
   public String clusterUri;
   public String[] eula;
   public FirmwareDownloadUrlModel[] downloadUrls;
   public String uploadUrl;
}
