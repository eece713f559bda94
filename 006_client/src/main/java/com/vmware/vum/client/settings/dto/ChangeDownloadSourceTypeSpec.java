/*
 * Chooses whether downloads come from an intranet source, and gives that source's URL.
 */
package com.vmware.vum.client.settings.dto;

public class ChangeDownloadSourceTypeSpec {
   public Boolean useIntranetSource;
   public String intranetSourceUrl;
}
