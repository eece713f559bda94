package com.vmware.vum.client.adapters.updatemanager;

import java.util.List;

/**
 * Provides access to VUM service.
 *
 */

public interface UpdateManagerServiceProvider {
   /**
    * Returns a UM service for the given server or logs in.
    * @param guid of the VC to which VUM is connected
    */
   public UpdateManagerService getService(String guid)
       throws Exception;

   /**
    * Returns a UM service for the given server or null if it is not logged in.
    * @param guid of the VC to which VUM is connected
    */
   public UpdateManagerService getServiceWithoutLogin(String guid);

   /**
    * Returns list of all registered UM services which are currently logged in.
    *
    */
   public List<UpdateManagerService> getAllServices();
}
