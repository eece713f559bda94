/*
 * Edits a source: the original URL finds it, and the item holds the new values.
 */
package com.vmware.vum.client.settings.dto;

public class UpdateDownloadSourceSpec {
   public String originalUrl;
   public DownloadSourceItemModel modifiedSourceItem;
}
