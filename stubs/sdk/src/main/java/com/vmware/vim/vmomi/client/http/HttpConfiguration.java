// Stand-in for the SOAP client runtime SDK type, members the project calls only.
package com.vmware.vim.vmomi.client.http;

import java.security.KeyStore;

/**
 * HTTP settings that clients can share.
 */
public interface HttpConfiguration {

   void setMaxConnections(int maxConnections);

   void setDefaultMaxConnectionsPerRoute(int maxConnectionsPerRoute);

   void setTimeoutMs(int timeoutMs);

   void setConnectTimeoutMs(int connectTimeoutMs);

   void setKeepAlivePeriod(int keepAlivePeriodMs);

   void setUserAgent(String userAgent);

   void setTrustStore(KeyStore trustStore);

   KeyStore getTrustStore();

   void setThumbprintVerifier(ThumbprintVerifier thumbprintVerifier);
}
