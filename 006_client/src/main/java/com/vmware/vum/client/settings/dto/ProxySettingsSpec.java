package com.vmware.vum.client.settings.dto;

/**
 * The proxy settings spec, presently matching the model.
 */
public class ProxySettingsSpec extends ProxySettingsModel {
}
