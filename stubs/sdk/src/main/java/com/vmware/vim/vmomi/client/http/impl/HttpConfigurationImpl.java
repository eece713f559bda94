// Stand-in for the SOAP client runtime SDK type, members the project calls only.
package com.vmware.vim.vmomi.client.http.impl;

import com.vmware.vim.vmomi.client.http.HttpConfiguration;
import com.vmware.vim.vmomi.client.http.ThumbprintVerifier;

import java.security.KeyStore;

/**
 * Plain holder of HTTP settings.
 */
public class HttpConfigurationImpl implements HttpConfiguration {

   private int maxConnections;
   private int defaultMaxConnectionsPerRoute;
   private int timeoutMs;
   private int connectTimeoutMs;
   private int keepAlivePeriod;
   private String userAgent;
   private KeyStore trustStore;
   private ThumbprintVerifier thumbprintVerifier;

   public void setMaxConnections(int maxConnections) {
      this.maxConnections = maxConnections;
   }

   public void setDefaultMaxConnectionsPerRoute(int maxConnectionsPerRoute) {
      this.defaultMaxConnectionsPerRoute = maxConnectionsPerRoute;
   }

   public void setTimeoutMs(int timeoutMs) {
      this.timeoutMs = timeoutMs;
   }

   public void setConnectTimeoutMs(int connectTimeoutMs) {
      this.connectTimeoutMs = connectTimeoutMs;
   }

   public void setKeepAlivePeriod(int keepAlivePeriodMs) {
      this.keepAlivePeriod = keepAlivePeriodMs;
   }

   public void setUserAgent(String userAgent) {
      this.userAgent = userAgent;
   }

   public void setTrustStore(KeyStore trustStore) {
      this.trustStore = trustStore;
   }

   public KeyStore getTrustStore() {
      return trustStore;
   }

   public void setThumbprintVerifier(ThumbprintVerifier thumbprintVerifier) {
      this.thumbprintVerifier = thumbprintVerifier;
   }
}
