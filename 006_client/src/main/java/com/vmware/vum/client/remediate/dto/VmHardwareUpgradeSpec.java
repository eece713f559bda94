/*
 * Hardware upgrade request that reuses every field of the VM tools upgrade request unchanged.
 */
package com.vmware.vum.client.remediate.dto;

public class VmHardwareUpgradeSpec extends VmToolsUpgradeSpec {
}
