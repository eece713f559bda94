/*
 * Whether remediation can proceed and when that was last checked. The status starts as UNKNOWN.
 */
package com.vmware.vum.client.remediate.dto;

import com.vmware.vum.client.RemediationStatus;

import java.util.Date;

public class RemediationPrecheckStatusModel {
    public RemediationStatus canRemediate = RemediationStatus.UNKNOWN;
    public Date lastCheck;
}
