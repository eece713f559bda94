/*
 * Server SOAP and web ports, held as strings, and the web IP.
 */
package com.vmware.vum.client.settings.dto;

public class NetworkSettingsModel {
	public String serverSoapPort;
	public String serverWebPort;
	public String serverWebIp;
}
