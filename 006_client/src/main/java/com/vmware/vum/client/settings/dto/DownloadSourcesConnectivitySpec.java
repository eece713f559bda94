/*
 * Lists the source URLs whose connectivity should be checked in one call.
 */
package com.vmware.vum.client.settings.dto;

public class DownloadSourcesConnectivitySpec {
   public String[] sourceUrls;
}
