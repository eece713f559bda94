/*
 * Current download setup: every patch source, plus the intranet source choice and its URL.
 */
package com.vmware.vum.client.settings.dto;

public class DownloadSourcesSettingsModel {
   public DownloadSourceItemModel[] patchSources;
   public Boolean useIntranetSource;
   public String intranetSourceUrl;
}
