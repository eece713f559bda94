package com.vmware.vum.client.authorization;

import com.vmware.vum.client.dto.GrantedPrivilegesModel;

/**
 * Looks up the privileges granted to the current user on one update manager server, named by its
 * SOAP URL.
 */
public interface PrivilegeService {

   /**
    * Gets the info about the WebClient session and the privileges granted to
    * the authenticated user.
    * 
    * @return Object model containing whether this WebClient session will be
    *         authenticated and the list of granted privileges.
    */
   GrantedPrivilegesModel getGrantedPrivileges(String updateManagerSoapUrl);

}
