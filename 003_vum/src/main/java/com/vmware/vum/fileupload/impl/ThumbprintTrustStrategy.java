package com.vmware.vum.fileupload.impl;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.http.conn.ssl.TrustStrategy;

/**
 * Class creates a trust strategy when using https. Trust Strategy implement
 * self sign certifacate verification using thumbprintHex
 * 
 * 
 */
public class ThumbprintTrustStrategy implements TrustStrategy {

   /**
    * Stored without colons so it can be compared directly with a plain hex digest. The comparison
    * ignores case, so "AB:CD" and "abcd" end up equal.
    */
   String _serverThumbprintHex;

   public ThumbprintTrustStrategy(final String serverThumbprintHex) {
      // All VC/ESX-like servers use self-signed certificates. Those are the
      // "trusted bytes" and is a trust boundary that both the user
      // and the vum client application account for. VC Sever that 
      // offers the above thumbprint should be trusted.
      // remove all ":" found in the thumbprint
      _serverThumbprintHex = serverThumbprintHex.replace(":", "");
   }

   @Override
   public boolean isTrusted(X509Certificate[] chain, String authType)
         throws CertificateException {
      if (chain.length == 0) {
         // not trusted
         return false;
      }
      // only the leaf certificate identifies the server; if its
      // thumbprint is trusted then the connection should be trusted
      X509Certificate cert = chain[0];
      String certThumbprint = DigestUtils.shaHex(cert.getEncoded());
      // shaHex gives the SHA-1 digest of the certificate's DER encoding as 40 lowercase hex
      // characters. The case-insensitive compare lets an uppercase thumbprint still match.
      boolean thumprintMatches = certThumbprint
            .equalsIgnoreCase(_serverThumbprintHex);
      if (thumprintMatches == true) {
         // trusted
         return true;
      }
      // not trusted
      return false;
   }

}
