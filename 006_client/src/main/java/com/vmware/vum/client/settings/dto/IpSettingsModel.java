/*
 * Carries the IP addresses reported in a node's IP settings.
 */
package com.vmware.vum.client.settings.dto;

public class IpSettingsModel {
	public String[] ipAddresses;
}
