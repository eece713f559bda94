package com.vmware.vum.client.platform;

import com.vmware.vim.vmomi.client.http.HttpConfiguration;

/**
 * Every getHttpConfig call is balanced by exactly one releaseHttpConfig call. In
 * SharedHttpConfigPool, thumbprints added later also apply to configurations already handed out,
 * because the verifier reads the pool's cache.
 */
public interface HttpConfigurationProvider {

   /**
    * Gets a reference to HttpConfiguration instance associated with this
    * HttpConfigurationProvider instance.
    *
    * This method will always return a non-null HttpConfiguration object.
    * When this client no longer requires the HttpConfiguration object,
    * releaseHttpConfig() must be called.
    *
    * This class does the work to decide whether the current HttpConfiguration
    * instance can be shared with other clients or not.
    * If a new instance of HttpConfiguration is created, then the caller 
    * has to ensure that the new HttpConfiguration instance is used 
    * to create any new proxies for the endpoint. Proxies created with older
    * HttpConfiguration instances will continue to use the older instances.
    *   
    * @return a non-null HttpConfiguration.
    */
   HttpConfiguration getHttpConfig();

   /**
    * Must be called when a client of this class is done using the HttpConfiguration object.
    * The method will free resources associated with that object
    */
   void releaseHttpConfig();

   /**
    * Marks the given certificate thumbprint as trusted.
    *
    * @param thumbprint
    */
   void addTrustedThumbprint(String thumbprint);

}
