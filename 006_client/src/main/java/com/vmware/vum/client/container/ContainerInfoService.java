package com.vmware.vum.client.container;

import com.vmware.vum.client.container.dto.ContainerInfoModel;

/**
 * There is a single lookup by container id, and the result groups host counts by version.
 */
public interface ContainerInfoService {

    /**
     * Get specific information about a container - a cluster or folder.
     */
    public ContainerInfoModel getContainerInfo(String containerId);
}
