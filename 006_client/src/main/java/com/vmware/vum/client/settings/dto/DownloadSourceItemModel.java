/*
 * One download source as listed in the settings, with its types, components, connectivity status
 * text and URL types. It also serves as the edited item in an update request.
 */
package com.vmware.vum.client.settings.dto;

public class DownloadSourceItemModel {
    public String description;
    public String url;
    public Boolean isEnabled;
    public String[] types;
    public String[] components;
    public String connectivityStatus;
    public Boolean isSystemDefined;
    public String[] urlTypes;
}
