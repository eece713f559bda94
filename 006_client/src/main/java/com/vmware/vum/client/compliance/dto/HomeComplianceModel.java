/*
 * Adds per-baseline stats and per-cluster non-compliant counts to the container compliance data
 * for the home view.
 */
package com.vmware.vum.client.compliance.dto;

import java.util.ArrayList;
import java.util.List;

/**
 * Compliance on the Home view.
 */
public class HomeComplianceModel extends ContainerComplianceModel {

    /**
     * Starts as an empty list, never null, so callers can add without a check.
     */
    public List<AttachedBaselinesStatsModel> baselinesStats = new ArrayList<AttachedBaselinesStatsModel>();
    public List<NonCompliantClusterStatsModel> nonCompliantClusterStats = new ArrayList<NonCompliantClusterStatsModel>();
}
