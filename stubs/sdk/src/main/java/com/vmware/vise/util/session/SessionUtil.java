// Stand-in for the web client host SDK type, members the project calls only.
package com.vmware.vise.util.session;

import java.util.ServiceLoader;
import javax.servlet.http.HttpSession;

/**
 * The HTTP session of the current request.
 */
public class SessionUtil {
   public static HttpSession getHttpSession() {
      for (Host host : ServiceLoader.load(Host.class)) {
         return host.getHttpSession();
      }
      throw new IllegalStateException("Not supplied by the web client host.");
   }

   public static String getClientId(HttpSession session) {
      return session.getId();
   }

   /**
    * What the web client host supplies (a ServiceLoader provider of this class).
    */
   public interface Host {
      HttpSession getHttpSession();
   }
}
