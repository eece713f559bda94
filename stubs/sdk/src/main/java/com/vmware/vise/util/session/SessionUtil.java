// Stand-in for the web client host SDK type, members the project calls only.
package com.vmware.vise.util.session;

import javax.servlet.http.HttpSession;

/**
 * The HTTP session of the current request.
 */
public class SessionUtil {
   public static HttpSession getHttpSession() {
      throw new UnsupportedOperationException("Supplied by the web client host.");
   }

   public static String getClientId(HttpSession session) {
      return session.getId();
   }
}
