/*
 * Identifies the download source to delete by its URL alone.
 */
package com.vmware.vum.client.settings.dto;

public class DeleteDownloadSourceSpec {
   public String url;
}
