/*
 * Splits the tested URLs into those reachable and those not reachable with the given proxy
 * settings.
 */
package com.vmware.vum.client.settings.dto;

public class ProxySettingsConnectionResultModel {
    public String[] reachableUrls;
    public String[] unReachableUrls;
}
