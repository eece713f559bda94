/*
 * Describes a new download source: URL, description, enabled and system-defined flags, and URL
 * types.
 */
package com.vmware.vum.client.settings.dto;

public class CreateDownloadSourceSpec {
   public String description;
   public String url;
   public Boolean isEnabled;
   public Boolean isSystemDefined;
   public String[] urlTypes;
}
