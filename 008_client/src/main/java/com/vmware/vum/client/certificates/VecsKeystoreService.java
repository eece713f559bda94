package com.vmware.vum.client.certificates;

import com.vmware.vum.client.KeystoreService;
import com.vmware.vum.client.configuration.DevelopmentModeConfiguration;

import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class is responsible for loading the local key store in development mode as well as
 * accessing the VMware Endpoint Certificate Store.
 */
public class VecsKeystoreService implements KeystoreService {

   private static final Log LOG = LogFactory.getLog(VecsKeystoreService.class);

   private static final String KEYSTORE_JKS = "JKS";
   private static final String KEYSTORE_VECS = "VKS2";
   private static final String VECS_LOADSTORE_PARAM_CLASS = "com.vmware.provider.VecsLoadStoreParameter";

   private final DevelopmentModeConfiguration config;

   public VecsKeystoreService(DevelopmentModeConfiguration config) {
      this.config = config;
   }

   @Override
   public KeyStore getTrustedKeystore() {
      KeyStore keyStore;
      try {
         // Only in development mode do the path and password getters succeed; outside it they
         // throw AssertionError.
         if (config.inDevelopmentMode()) {
            keyStore = loadLocalKeyStore(config.getKeystorePath(), config.getKeystorePassword());
         } else {
            keyStore = loadVecsKeyStore();
         }
         return keyStore;
      } catch (GeneralSecurityException | IOException | ReflectiveOperationException e) {
         LOG.error("Unable to load trusted roots keystore", e);
         // Every checked failure becomes unchecked, so callers never receive a null keystore from
         // here.
         throw new RuntimeException("Unable to load trusted roots keystore", e);
      }
   }

   /**
    * Loads the Java KeyStore instance using the KeyStore implementation based on the VMware
    * Certificate Store.
    *
    * @return the Java KeyStore instance
    * @throws GeneralSecurityException
    * @throws IOException
    * @throws ReflectiveOperationException
    */
   private KeyStore loadVecsKeyStore()
         throws GeneralSecurityException, IOException, ReflectiveOperationException {
      // "VKS2" resolves only when a provider registering that type is installed; otherwise a
      // KeyStoreException is thrown.
      KeyStore keyStore = KeyStore.getInstance(KEYSTORE_VECS);

      // The parameter class is looked up by name, so it needs to be present only at run time. If
      // it is absent, the ClassNotFoundException is reported by getTrustedKeystore.
      Class<?> vecsClass = Class.forName(VECS_LOADSTORE_PARAM_CLASS);
      @SuppressWarnings({ "rawtypes", "unchecked" })
      Constructor<?> constructor = vecsClass.getConstructor(String.class);

      KeyStore.LoadStoreParameter param = (KeyStore.LoadStoreParameter) constructor
            .newInstance("TRUSTED_ROOTS");

      keyStore.load(param);
      return keyStore;
   }

   /**
    * Loads the Java Key Store from the filesystem at the specified location.
    */
   KeyStore loadLocalKeyStore(String path, String password)
         throws GeneralSecurityException, IOException {
      KeyStore keyStore = KeyStore.getInstance(KEYSTORE_JKS);
      try (FileInputStream inputStream = new FileInputStream(path)) {
         // A null password still loads the JKS file, but the store's integrity is not checked.
         char[] passwordArray = (password != null) ? password.toCharArray() : null;
         keyStore.load(inputStream, passwordArray);
      }
      return keyStore;
   }
}
