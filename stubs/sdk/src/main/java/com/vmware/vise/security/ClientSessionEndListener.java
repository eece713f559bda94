// Stand-in for the web client host SDK type, members the project calls only.
package com.vmware.vise.security;

/**
 * Told when a client session of the host ends.
 */
public interface ClientSessionEndListener {
   void sessionEnded(String clientId);
}
