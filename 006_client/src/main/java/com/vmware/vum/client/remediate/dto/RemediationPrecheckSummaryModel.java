/*
 * Adds counts of blocking and non-blocking issues to the precheck status.
 */
package com.vmware.vum.client.remediate.dto;

public class RemediationPrecheckSummaryModel extends RemediationPrecheckStatusModel {
    public int numberOfBlockingIssues;
    public int numberOfNonBlockingIssues;
}
