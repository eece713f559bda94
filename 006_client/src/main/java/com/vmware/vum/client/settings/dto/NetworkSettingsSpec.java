/*
 * Only the web IP can be set, unlike the ports in the read model.
 */
package com.vmware.vum.client.settings.dto;

public class NetworkSettingsSpec {
	public String serverWebIp;
}
