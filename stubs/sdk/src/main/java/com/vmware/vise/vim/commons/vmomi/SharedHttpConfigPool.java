// Stand-in for the SOAP client runtime SDK type, members the project calls only.
package com.vmware.vise.vim.commons.vmomi;

import com.vmware.vim.vmomi.client.http.HttpConfiguration;
import java.security.KeyStore;

/**
 * Shares HTTP configurations between the connections to one server (key); each get is paired with a release.
 */
public interface SharedHttpConfigPool {
   HttpConfiguration getHttpConfig(String key, KeyStore trustStore, String serverThumbprint);

   void releaseHttpConfig(String key);
}
