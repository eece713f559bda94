// Stand-in for the SOAP client runtime SDK type, members the project calls only.
package com.vmware.vim.vmomi.client.ext;

/**
 * Asked after a failed call whether the call is made again.
 */
public interface RequestRetryCallback {

   /**
    * count is the number of retries already made for the call.
    */
   boolean retry(Exception exception, InvocationContext invocationContext, int count);
}
