/*
 * Holds one baseline's host counts as plain public fields; nothing here keeps nonCompliant at or
 * below total.
 */
package com.vmware.vum.client.compliance.dto;

import com.vmware.vum.client.BaselineComplianceStatus;

/**
 * Complaince stats for each attached baseline.
 */
public class AttachedBaselinesStatsModel {

    public String name;
    /**
     * Stays UNKNOWN until a caller sets a real status.
     */
    public BaselineComplianceStatus complianceStatus = BaselineComplianceStatus.UNKNOWN;
    public int total;
    public int nonCompliant;
}
