package com.vmware.vum.client.container.dto;

import java.util.HashMap;
import java.util.Map;

/**
 * Specific info about a container - a cluster or folder.
 */
public class ContainerInfoModel {

    /**
     * Maps a host version to a host count, so two hosts on one version give an entry with value 2.
     * The map starts empty.
     */
    public Map<String, Integer> hostCountByVersion = new HashMap<String, Integer>();
}
