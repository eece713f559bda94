/*
 * Turns the source with the given URL on or off. The primitive flag defaults to false when it is
 * not set.
 */
package com.vmware.vum.client.settings.dto;

public class EnableDownloadSourceSpec {
   public String url;
   public boolean isEnabled;
}
