// Stand-in for the web client host SDK type, members the project calls only.
package com.vmware.vise.usersession;

/**
 * One server of the user session.
 */
public class ServerInfo {
   public String name;
   public String serviceGuid;
   public String serviceUrl;
   public String version;
   public String sessionKey;
   public String sessionCookie;
}
