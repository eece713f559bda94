// Stand-in for the web client host SDK type, members the project calls only.
package com.vmware.vise.vim.commons.vcservice;

import com.vmware.vim.binding.vim.ServiceInstance;
import com.vmware.vim.binding.vim.ServiceInstanceContent;
import com.vmware.vim.binding.vim.UserSession;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

/**
 * The host's connection to one inventory server.
 */
public interface VcService {
   String getServiceGuid();

   String getServiceUrl();

   ConnectionInfo getConnectionInfo();

   ServiceInstance getServiceInstance();

   ServiceInstanceContent getServiceInstanceContent();

   ManagedObject getManagedObject(ManagedObjectReference ref);

   /**
    * The session the host holds with the server.
    */
   interface ConnectionInfo {
      UserSession getUserSession();

      Boolean getConnectionState();

      String getSessionCookie();
   }
}
