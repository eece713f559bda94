package com.vmware.vum.client.adapters.updatemanager.impl;

import com.vmware.vise.util.session.SessionUtil;

import javax.servlet.http.HttpSession;

/**
 * Provides details for the current VI Client user session.
 */
class UserSessionDetailsProvider {
   
   /**
    * @return The current user session client id
    */
   String getSessionClientId() {

      HttpSession userSession = SessionUtil.getHttpSession();
      // This id keys both provider maps, so all calls within one user session must resolve to the
      // same id.
      return SessionUtil.getClientId(userSession);
   }
}
