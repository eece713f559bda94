/*
 * Interface for reading a host's hypervisor, release, build and QuickBoot mode, and the software
 * installed on it.
 */
package com.vmware.vum.client.host;

import com.vmware.vum.client.exceptions.UpdateManagerException;
import com.vmware.vum.client.host.dto.HostInfoModel;
import com.vmware.vum.client.patches.dto.PatchModel;

import java.util.List;

public interface HostInfoService {
   
   HostInfoModel getHostInfo(String entityId);
   
   List<PatchModel> getInstalledSoftware(String entityId) throws UpdateManagerException;
}
