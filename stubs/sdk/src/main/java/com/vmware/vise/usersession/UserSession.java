// Stand-in for the web client host SDK type, members the project calls only.
package com.vmware.vise.usersession;

/**
 * The logged-in user and the servers of the session.
 */
public class UserSession {
   public String userName;
   public String clientId;
   public String locale;
   public ServerInfo[] serversInfo;
}
