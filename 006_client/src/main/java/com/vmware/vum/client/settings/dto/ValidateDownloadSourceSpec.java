/*
 * URL to validate, flagged when it is the intranet source URL. The flag defaults to false.
 */
package com.vmware.vum.client.settings.dto;

public class ValidateDownloadSourceSpec {
   public String url;
   public boolean isIntranetSourceUrl = false;
}
