/*
 * Per-host row for remediation, giving host identity and version, counts of pending and staged
 * patches and extensions, and quick boot support.
 */
package com.vmware.vum.client.remediate.dto;

import com.vmware.vum.client.host.QuickBootMode;

public class RemediationHostModel {
    public String hostRef;
    public String hostName;
    public String hostVersion;
    public int patchesCount;
    public int extensionsCount;
    public int stagedExtensionsCount;
    public int stagedPatchesCount;
    /**
     * Stays NOT_SUPPORTED unless a caller sets another mode.
     */
    public QuickBootMode quickBootMode = QuickBootMode.NOT_SUPPORTED;
}
