/*
 * Interface that returns a KeyStore of trusted entries; implementations decide its source.
 */
package com.vmware.vum.client;

import java.security.KeyStore;

public interface KeystoreService {

   public KeyStore getTrustedKeystore();
}
