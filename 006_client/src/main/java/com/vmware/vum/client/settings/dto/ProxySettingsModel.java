/*
 * Proxy configuration. Server, username and password start as empty strings rather than null,
 * while port is boxed and may stay null.
 */
package com.vmware.vum.client.settings.dto;

public class ProxySettingsModel {
    public boolean useProxy;
    public String server = "";
    public Integer port;
    public boolean requiresAuthentication;
    public String username = "";
    public String password = "";
}
