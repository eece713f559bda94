/*
 * One precheck finding: the problem, how to resolve it with arguments for the resolution text, and
 * the cluster, host or VM it concerns.
 */
package com.vmware.vum.client.remediate.dto;

public class RemediationPrecheckResultModel {
    public String problem;
    public String resolution;
    public String[] resolutionArgs;
    public boolean hasLocalizableResolutionArgs;
    public String clusterName;
    public String hostName;
    public String vmName;
}
