/*
 * Write form of the remediation settings, identical to the read model.
 */
package com.vmware.vum.client.settings.dto;

public class RemediationSettingsSpec extends RemediationSettingsModel {
}
