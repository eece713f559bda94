package com.vmware.vum.client.adapters.updatemanager.impl;

import com.vmware.vim.binding.vim.UserSession;
import com.vmware.vise.vim.commons.vmomi.SharedHttpConfigPool;
import com.vmware.vum.client.adapters.vc.VumVcService;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * Encapsulates instantiation logic of the {@link UpdateManagerServiceImpl}
 * related objects
 */
class UpdateManagerServiceInstantiator {
   
   /**
    * May be null when the no-argument constructor is used; it is passed unchanged to every created
    * UpdateManagerServiceImpl.
    */
   private SharedHttpConfigPool _sharedHttpConfigPool;
   
   public UpdateManagerServiceInstantiator() {
      this(null);
   }
   
   public UpdateManagerServiceInstantiator(SharedHttpConfigPool sharedHttpConfigPool) {
      _sharedHttpConfigPool = sharedHttpConfigPool;
   }
   
   /**
    * Creates a new instance of the {@link UpdateManagerServiceImpl} based on the 
    * given {@link VumVcService}.
    * Additionally, logs into Update Manager with the VC credentials.
    * 
    * @param vumVcService A {@link VumVcService} service instance.
    * @return A new {@link UpdateManagerServiceImpl} instance
    */
   UpdateManagerServiceImpl instantiate(VumVcService vumVcService)
      throws Exception {
      
      // Entries are read by position: index 0 is the server URL and index 1 its thumbprint. A
      // shorter array throws ArrayIndexOutOfBoundsException.
      String[] extensionInfo = vumVcService.getVumExtensionServerInfo();
      String serverUrl = extensionInfo[0];
      String serverThumbprint = extensionInfo[1];
      
      UpdateManagerServiceImpl updateManagerService = 
               new UpdateManagerServiceImpl(vumVcService, _sharedHttpConfigPool);
      updateManagerService.setName(computeVumServiceName(serverUrl));
      
      UserSession vcUserSession = vumVcService.getUserSession();
      // Unlike computeVumServiceName, a malformed URL throws URISyntaxException here, so
      // instantiate fails where instantiateWithoutLogin would only get a null name.
      updateManagerService.login(new URI(serverUrl), 
                                 vcUserSession.getUserName(), 
                                 vcUserSession.getKey(),
                                 vcUserSession.getLocale(), 
                                 serverThumbprint);
      
      return updateManagerService;
   }
   
   /**
    * Creates a new instance of the {@link UpdateManagerServiceImpl} based on the 
    * given {@link VumVcService}, but doesn't log in to Update Manager.
    *
    * @param vumVcService A {@link VumVcService} service instance.
    * @return A new {@link UpdateManagerServiceImpl} instance
    */
   UpdateManagerServiceImpl instantiateWithoutLogin(VumVcService vumVcService) {
      
      String[] extensionInfo = vumVcService.getVumExtensionServerInfo();
      String serverUrl = extensionInfo[0];
      
      UpdateManagerServiceImpl updateManagerService = 
               new UpdateManagerServiceImpl(vumVcService, _sharedHttpConfigPool);
      updateManagerService.setName(computeVumServiceName(serverUrl));
      return updateManagerService;
   }
   
   private String computeVumServiceName(String serverUrl) {
      try {
         URI serverUri = new URI(serverUrl);
         return serverUri.getHost();
      } catch (URISyntaxException e) {
         return null;
      }
   }
}
