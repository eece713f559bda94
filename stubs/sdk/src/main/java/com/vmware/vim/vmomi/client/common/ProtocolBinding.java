// Stand-in for the SOAP client runtime SDK type, members the project calls only.
package com.vmware.vim.vmomi.client.common;

/**
 * The protocol layer of a client; carries the session used for its calls.
 */
public interface ProtocolBinding {

   /**
    * A session for the given session cookie.
    */
   Session createSession(String sessionCookie);

   void setSession(Session session);
}
