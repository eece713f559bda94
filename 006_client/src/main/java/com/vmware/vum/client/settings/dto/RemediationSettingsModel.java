/*
 * Host remediation options: the power action before remediation with its list of choices, failure
 * handling with retries, cluster features to turn off, parallel remediation limits, offline VM
 * evacuation, and quick boot and stateless options.
 */
package com.vmware.vum.client.settings.dto;

import com.vmware.vum.client.KeyValuePair;

import java.util.ArrayList;
import java.util.List;

public class RemediationSettingsModel {
    /**
     * Starts as an empty mutable list rather than null, so callers can add choices directly.
     */
    public List<KeyValuePair> allPreRemediatePowerActions = new ArrayList<>();
    public boolean allowQuickBoot;
    public String preRemediationPowerAction;
    public boolean disconnectRemovableDevices;
    public String failureAction;
    /**
     * Two fields hold a retry delay, one in seconds and one in minutes, and this class derives
     * neither from the other.
     */
    public int retryDelayInSec;
    public int retryDelayMinutes;
    public int numberOfRetries;
    public boolean disableDpm;
    public boolean disableHaAdmControl;
    public boolean disableFt;
    public boolean concurrentRemediationInCluster;
    /**
     * Only has meaning alongside concurrentRemediationInCluster; the class itself does not tie the
     * two together.
     */
    public int maxHostsForParallelRemediationInCluster;
    public boolean evacuateOfflineVMs;
    public boolean allowStatelessRemediation;
}
