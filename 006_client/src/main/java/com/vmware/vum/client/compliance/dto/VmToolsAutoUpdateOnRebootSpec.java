package com.vmware.vum.client.compliance.dto;

import java.util.List;

/**
 * Parameters for setting the VM Tools auto-update on reboot flag of the given targets.
 */
public class VmToolsAutoUpdateOnRebootSpec {

    /**
     * Has no default, so this is null unless the caller supplies target URIs.
     */
    public List<String> targetUris;
    public boolean autoUpdateOnReboot;

}
