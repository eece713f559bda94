// Stand-in for the web client host SDK type, members the project calls only.
package com.vmware.vise.usersession;

/**
 * Gives the current user session.
 */
public interface UserSessionService {
   UserSession getUserSession();
}
