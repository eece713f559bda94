package com.vmware.vum.client.adapters.updatemanager.impl;

import com.vmware.vise.security.UserSessionListener;

import java.util.Locale;

import javax.servlet.http.HttpSessionEvent;

/**
 * Terminates Update Manager sessions with Update Manager server that are associated with 
 * a given VI Client user session id.
 */
public class UpdateManagerSessionListenerImpl implements UserSessionListener {
   
   private UpdateManagerServiceProviderImpl _updateManagerServiceProviderImpl;
   
   public UpdateManagerSessionListenerImpl(
            UpdateManagerServiceProviderImpl updateManagerServiceProviderImpl) {
      _updateManagerServiceProviderImpl = updateManagerServiceProviderImpl;
   }
   
   /**
    * Nothing is done at start; Update Manager services are created lazily by getService.
    */
   @Override
   public void sessionStarted(HttpSessionEvent event, Locale locale) throws Exception {  
   }

   @Override
   public void sessionEnded(HttpSessionEvent event) throws Exception {
      // The event is not passed on. cleanUpUserSessionResources resolves the client id itself
      // through UserSessionDetailsProvider on the current thread.
      _updateManagerServiceProviderImpl.cleanUpUserSessionResources();
   }
}
