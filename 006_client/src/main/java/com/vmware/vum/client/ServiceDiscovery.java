package com.vmware.vum.client;

import com.vmware.vum.client.dto.VirtualCenterModel;
import com.vmware.vum.client.upload.dto.TransferEndpointModel;

import java.util.List;

/**
 * The vcId passed to getFileTransferEndpointInfo selects one vCenter, as in the other vcId-keyed
 * services here.
 */
public interface ServiceDiscovery {

   /**
    * Discover VUM service from Lookup Service. Filter resulted list by checking if vCenter service and VUM service are registered on the same machine.
    */
   List<VirtualCenterModel> getVumVirtualCenters();

   /**
    * Discover VUM file transfer service for particular vCenter.
    */
   TransferEndpointModel getFileTransferEndpointInfo(String vcId);
}
