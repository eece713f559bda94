package com.vmware.vum.client.remoting;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vum.client.exceptions.UpdateManagerException;

/**
 * Covers Update Manager managed objects for all Update Manager deployments
 */
public interface VumServiceProvider {

   /**
    *
    * @param vcGuid vc id
    * @return VumService
    * @throws UpdateManagerException
    */
   VumService getService(String vcGuid) throws UpdateManagerException;

   /**
    * Finds the service from a task reference instead of a vCenter GUID.
    */
   VumService getService(ManagedObjectReference taskRef) throws UpdateManagerException;

   /**
    * @param taskRef managed object reference
    * @return node id
    * @throws UpdateManagerException
    */
   String getNodeId(ManagedObjectReference taskRef) throws UpdateManagerException;

   /**
    * Returns a plain answer and declares no exception, unlike the lookups above.
    */
   boolean isUpdateManagerSupported(String vcGuid);
}
