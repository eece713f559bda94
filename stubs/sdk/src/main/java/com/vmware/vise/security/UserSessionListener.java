// Stand-in for the web client host SDK type, members the project calls only.
package com.vmware.vise.security;

import java.util.Locale;
import javax.servlet.http.HttpSessionEvent;

/**
 * Told when a user session starts and ends.
 */
public interface UserSessionListener {
   void sessionStarted(HttpSessionEvent event, Locale locale) throws Exception;

   void sessionEnded(HttpSessionEvent event) throws Exception;
}
