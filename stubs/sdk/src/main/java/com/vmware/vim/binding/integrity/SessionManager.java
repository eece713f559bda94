// Stand-in for the integrity server SDK type, members the project calls only.
package com.vmware.vim.binding.integrity;

import com.vmware.vim.binding.vmodl.ManagedObject;

/**
 * Logs in to the server with an inventory server session.
 */
public interface SessionManager extends ManagedObject {

   UserSession login(String userName, String sessionKey, String locale);

   void logout();

   boolean sessionIsActive(String sessionKey);
}
