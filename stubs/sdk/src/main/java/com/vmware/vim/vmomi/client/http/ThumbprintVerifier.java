// Stand-in for the SOAP client runtime SDK type, members the project calls only.
package com.vmware.vim.vmomi.client.http;

import java.security.cert.X509Certificate;

/**
 * Decides whether a server certificate thumbprint is trusted.
 */
public interface ThumbprintVerifier {

   enum Result {
      MATCH,
      MISMATCH
   }

   Result verify(String thumbprint);

   void onSuccess(X509Certificate[] certificates, String thumbprint, Result result, boolean isKnown,
         boolean isPartial);
}
