// Stand-in for the SOAP client runtime SDK type, members the project calls only.
package com.vmware.vim.vmomi.client.http;

import java.util.concurrent.ExecutorService;
import com.vmware.vim.vmomi.client.ext.ResultInterceptor;
import com.vmware.vim.vmomi.client.ext.RequestRetryCallback;

/**
 * Settings of one client: the shared HTTP settings and the retry callback.
 */
public class HttpClientConfiguration {

   private HttpConfiguration httpConfiguration;
   private RequestRetryCallback requestRetryCallback;
   private ExecutorService executor;
   private ResultInterceptor resultInterceptor;

   public void setHttpConfiguration(HttpConfiguration httpConfiguration) {
      this.httpConfiguration = httpConfiguration;
   }

   public void setRequestRetryCallback(RequestRetryCallback requestRetryCallback) {
      this.requestRetryCallback = requestRetryCallback;
   }

   public static class Factory {

      public static HttpClientConfiguration newInstance() {
         return new HttpClientConfiguration();
      }
   }

   public void setExecutor(ExecutorService executor) {
      this.executor = executor;
   }

   public void setResultInterceptor(ResultInterceptor resultInterceptor) {
      this.resultInterceptor = resultInterceptor;
   }
}
