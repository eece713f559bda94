package com.vmware.vum.dataservice.impl;

import com.vmware.vise.data.query.PropertyProviderBean;
import com.vmware.vum.client.adapters.updatemanager.UpdateManagerServiceProvider;

/**
 *
 * This class is base property provider implementation with utility method to get
 * an instance of UpdateManagerServiceProvider.
 */
public class BasePropertyProviderAdapterImpl implements PropertyProviderBean {
   /** Instance of UpdateManagerServiceProvider. */
   private UpdateManagerServiceProvider _updateManagerServiceProvider = null;


   /**
    * Get the UpdateManagerServiceProvider instance
    *
    * @return the instance of UpdateManagerServiceProvider.
    */
   public UpdateManagerServiceProvider getUpdateManagerServiceProvider() {
      // Returns the instance given to the constructor. The field is assigned nowhere else.
      return _updateManagerServiceProvider;
   }

   /**
    * Constructor.
    */
   public BasePropertyProviderAdapterImpl(UpdateManagerServiceProvider updateManagerServiceProvider) {
      // Stored as given with no null check. A null provider only surfaces when subclasses call the
      // getter.
      _updateManagerServiceProvider = updateManagerServiceProvider;
   }
}
