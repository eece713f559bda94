// Stand-in for the integrity server SDK type, members the project calls only.
package com.vmware.vim.binding.integrity;

import com.vmware.vim.binding.vmodl.ManagedObject;

/**
 * The server's root object: its content, configuration and descriptions.
 */
public interface VcIntegrity extends ManagedObject {

   VcIntegrityContent retrieveVcIntegrityContent();

   ConfigSpec getConfig();

   void setConfig(ConfigSpec config);

   NewUpdateConfigSpec getNewUpdateConfig();

   void setNewUpdateConfig(NewUpdateConfigSpec config);

   NewUpdateConfigSpec getNewNotificationConfig();

   void setNewNotificationConfig(NewUpdateConfigSpec config);

   IntegrityDescription getDescription();

   String[] retrieveHostIPAddresses();

   /**
    * Tries each URL through the given proxy.
    */
   InternetConnectionResult[] testInternetConnection(String proxyUrl, String[] urls);

   public class InternetConnectionResult {
      public String url;
      public boolean success;
   }
}
