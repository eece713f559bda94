/*
 * Interface that imports content through a host; both methods take the same ImportFileSpec type,
 * one for offline patches and one for images.
 */
package com.vmware.vum.client.imports;

import com.vmware.vum.client.OperationResult;
import com.vmware.vum.client.dto.ImportFileSpec;
import com.vmware.vum.client.exceptions.UpdateManagerException;

public interface ImportService {

   OperationResult importOfflinePatches(String host, ImportFileSpec importFileSpec)
      throws UpdateManagerException;

   OperationResult importImage(String host, ImportFileSpec importFileSpec)
         throws UpdateManagerException;
}
