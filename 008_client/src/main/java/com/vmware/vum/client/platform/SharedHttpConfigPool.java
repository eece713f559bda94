/*
 * Hands out one HttpConfiguration that all VUM client connections share, creates it on demand and
 * drops it once every holder has released it. getHttpConfig first looks for the current shared
 * config under the read lock. If there is none, it builds a config outside the lock and installs
 * it under the write lock, where a config installed in the meantime by another thread wins. Each
 * successful getHttpConfig raises the holder's active session count and each releaseHttpConfig
 * lowers it, so callers must pair the two. Server certificates are checked by a verifier that
 * consults a bounded cache of thumbprints registered through addTrustedThumbprint, shared across
 * every config this pool creates.
 */
package com.vmware.vum.client.platform;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.vmware.vim.vmomi.client.http.HttpConfiguration;
import com.vmware.vim.vmomi.client.http.ThumbprintVerifier;
import com.vmware.vim.vmomi.client.http.impl.HttpConfigurationImpl;
import com.vmware.vum.client.KeystoreService;

import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.annotation.Nonnegative;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.concurrent.GuardedBy;

import org.apache.commons.lang.Validate;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Creates and manages HTTP configurations to be used in VUM client connections.
 * Thumbprints are shared between all connections created by this provider.
 *
 */
public class SharedHttpConfigPool implements HttpConfigurationProvider {

   private static final int DEFAULT_MAX_CONNECTIONS = 500;

   private static final int DEFAULT_MAX_CONNECTIONS_PER_ROUTE = 500;

   /**
    * 45 × 1000 = 45000 milliseconds, passed to setKeepAlivePeriod.
    */
   private static final int DEFAULT_KEEP_ALIVE_PERIOD = 45 * 1000;

   /**
    * Upper bound for trustedThumbprints. Past it, the Guava cache evicts entries, and an evicted
    * thumbprint fails verification until it is added again.
    */
   private static final int MAX_THUMBPRINTS_TO_SAVE = 4096;

   private static final int DEFAULT_TIMEOUT_MILLIS = 300000; // 5min

   private static final int DEFAULT_CONNECTION_TIMEOUT_MILLIS = 20000; // 20sec

   private static final String DEFAULT_USER_AGENT = "vum-client/6.6.0";

   /**
    * Logger for this class.
    */
   private static final Log LOG = LogFactory.getLog(SharedHttpConfigPool.class);

   private final int maxConnections;

   private final int maxConnectionsPerRoute;

   private final int timeoutInMillis;

   private final int connectionTimeoutInMillis;

   private final int keepAlivePeriodMillis;

   private final String userAgent;

   /**
    * When this is null, or its getTrustedKeystore returns null, configs are created without a
    * trust store being set.
    */
   @Nullable
   private final KeystoreService keystoreService;

   // Cache for saving the thumbprints specified for all established connection.
   // Should be shared between all connections.
   private final Cache<String, Boolean> trustedThumbprints =
      CacheBuilder.newBuilder().maximumSize(MAX_THUMBPRINTS_TO_SAVE).build();

   /**
    * Lookups of the current config take the read lock; installing or clearing the config takes the
    * write lock. The session count in SharedHttpConfig is only changed while one of these is held.
    */
   private final ReadWriteLock lock = new ReentrantReadWriteLock();

   /**
    * The object representing the HttpConfiguration
    */
   @GuardedBy("lock")
   private final AtomicReference<SharedHttpConfig> sharedHttpConfig =
      new AtomicReference<>();

   public SharedHttpConfigPool(@Nullable KeystoreService keystoreService) {
      this(keystoreService,
               DEFAULT_MAX_CONNECTIONS,
               DEFAULT_MAX_CONNECTIONS_PER_ROUTE,
               DEFAULT_TIMEOUT_MILLIS,
               DEFAULT_CONNECTION_TIMEOUT_MILLIS,
               DEFAULT_KEEP_ALIVE_PERIOD,
               DEFAULT_USER_AGENT);
   }

   /**
    * Validate.isTrue and Validate.notEmpty throw IllegalArgumentException on a bad value.
    * keepAlivePeriodMillis is the only numeric argument left unchecked.
    */
   protected SharedHttpConfigPool(@Nullable KeystoreService keystoreService,
                                      @Nonnegative int maxConnections,
                                      @Nonnegative int maxConnectionsPerRoute,
                                      @Nonnegative int timeoutInMillis,
                                      @Nonnegative int connectionTimeoutInMillis,
                                      int keepAlivePeriodMillis,
                                      @Nonnull String userAgent) {
      Validate.isTrue(maxConnections >= 1,
               "Connection Pool must have at least 1 connection: ", maxConnections);
      Validate.isTrue(maxConnectionsPerRoute >= 1,
               "Connection Pool must have at least 1 connection per route: ",
               maxConnectionsPerRoute);
      Validate.isTrue(timeoutInMillis >= 1,
               "Timeout must be at least 1 millisecond: ", timeoutInMillis);
      Validate.isTrue(connectionTimeoutInMillis >= 1,
               "Connection Timeout must be at least 1 millisecond: ",
               connectionTimeoutInMillis);
      Validate.notEmpty(userAgent, "User agent cannot be null or empty.");

      this.keystoreService = keystoreService;
      this.maxConnections = maxConnections;
      this.maxConnectionsPerRoute = maxConnectionsPerRoute;
      this.timeoutInMillis = timeoutInMillis;
      this.connectionTimeoutInMillis = connectionTimeoutInMillis;
      this.keepAlivePeriodMillis = keepAlivePeriodMillis;
      this.userAgent = userAgent;
   }

   @Override
   public HttpConfiguration getHttpConfig() {
      /*
       * Attempt to reuse the currently shared HTTP config; its session count
       * is incremented when it is found.
       */
      HttpConfiguration httpConfig = getPreexistingConfiguration();

      if (httpConfig != null) {
         // We got an existing shared configuration
         return httpConfig;
      }

      // No shared configuration exists, we must create a new one.
      final HttpConfiguration config = createHttpConfig();

      if (LOG.isDebugEnabled()) {
         LOG.debug("Created a new HttpConfiguration : "
                  + Integer.toHexString(System.identityHashCode(config)));
      }

      // Place the new config into the sharedHttpConfig. If another thread
      // registered a config in the meantime, that one is used instead and
      // the new config is dropped.
      SharedHttpConfig sharedHttpConfig = new SharedHttpConfig(config);
      httpConfig = insertOrUpdateSharedHttpConfig(sharedHttpConfig);
      return httpConfig;
   }

   @Override
   public void addTrustedThumbprint(String thumbprint) {
      // Save the new trusted thumbprint in the cache to be used at the
      // new connection establishment.
      trustedThumbprints.put(thumbprint, Boolean.TRUE);
   }

   /**
    * @return the currently shared config, or null if no config is currently
    *         held.
    */
   private HttpConfiguration getPreexistingConfiguration() {
      HttpConfiguration httpConfig;
      lock.readLock().lock();
      try {
         SharedHttpConfig httpConfigData = sharedHttpConfig.get();

         if (httpConfigData == null) {
            return null;
         }

         // The count is raised while the read lock is held, which excludes releaseHttpConfig and
         // its write lock, so the config cannot be cleared between this lookup and its return.
         httpConfigData.incrementAndGetActiveSessionCount();

         httpConfig = httpConfigData.getHttpConfiguration();
         KeyStore trustStore = httpConfig.getTrustStore();

         if (LOG.isDebugEnabled()) {
            LOG.debug("Found a pre-existing HTTP configuration: instance="
                     + Integer.toHexString(System.identityHashCode(httpConfig))
                     + ", trustStore="
                     + Integer.toHexString(System.identityHashCode(trustStore)));
         }

         return httpConfig;
      } finally {
         lock.readLock().unlock();
      }
   }

   private HttpConfiguration insertOrUpdateSharedHttpConfig(
      @Nonnull SharedHttpConfig configData) {
      SharedHttpConfig existingConfigData;

      lock.writeLock().lock();
      try {
         existingConfigData = sharedHttpConfig.get();

         // Another caller installed a config after the lookup in getHttpConfig; the newly built
         // one is discarded and never counted.
         if (existingConfigData != null) {
            /*
             * Something was already registered, we're going to use this
             * instead.
             */
            configData = existingConfigData;
         } else {
            sharedHttpConfig.set(configData);
         }
         // Raised for whichever config is returned, so a caller whose own config lost the race
         // still holds a session on the winning one.
         configData.incrementAndGetActiveSessionCount();

         return configData.getHttpConfiguration();
      } finally {
         lock.writeLock().unlock();
      }
   }

   private HttpConfiguration createHttpConfig() {
      HttpConfiguration config = new HttpConfigurationImpl();

      config.setMaxConnections(maxConnections);
      config.setDefaultMaxConnectionsPerRoute(maxConnectionsPerRoute);

      config.setTimeoutMs(timeoutInMillis);
      config.setConnectTimeoutMs(connectionTimeoutInMillis);
      config.setKeepAlivePeriod(keepAlivePeriodMillis);
      config.setUserAgent(userAgent);

      // Read each time a config is created, so a new config picks up the keystore the service
      // returns at that moment.
      KeyStore keyStore = keystoreService != null
            ? keystoreService.getTrustedKeystore() : null;
      if (keyStore != null) {
         config.setTrustStore(keyStore);
      }

      // Every config gets its own verifier instance, but all of them read the pool's
      // trustedThumbprints cache, so a thumbprint added once is accepted by connections from any
      // config.
      config.setThumbprintVerifier(new SharedThumbprintsVerifier());

      return config;
   }

   @Override
   public void releaseHttpConfig() {
      lock.writeLock().lock();
      try {
         // Invalidate the corresponding SharedHttpConfig.
         SharedHttpConfig httpConfigData = sharedHttpConfig.get();
         // A release with no config held, including one extra release after the count already
         // reached zero, ends here and does nothing.
         if (httpConfigData == null) {
            return;
         }
         // If the active session count is zero means that the http
         // config using this instance was closed and it is safe
         // to close and release this instance;
         int count = httpConfigData.decrementAndGetActiveSessionCount();

         // For example, two getHttpConfig calls leave the count at 2. The first release leaves 1
         // and keeps the config. The second leaves 0 and clears the reference, so the next
         // getHttpConfig builds a fresh config.
         if (count == 0) {
            sharedHttpConfig.set(null);
         }
      } finally {
         lock.writeLock().unlock();
      }
   }

   private class SharedThumbprintsVerifier implements ThumbprintVerifier {

      @Override
      public void onSuccess(X509Certificate[] certificates,
                              String thumbprint,
                              Result result,
                              boolean isKnown,
                              boolean isPartial) {
      }

      @Override
      public Result verify(String thumbprint) {
         Boolean result = trustedThumbprints.getIfPresent(thumbprint);
         // Only thumbprints added through addTrustedThumbprint and still present in the cache give
         // MATCH; any other thumbprint gives MISMATCH.
         return (result != null && result) ? Result.MATCH : Result.MISMATCH;
      }
   }

   /**
    * Class to store information of the http configuration using the same
    * KeyStore instance.
    */
   protected static class SharedHttpConfig {

      private final HttpConfiguration httpConfig;
      /**
       * The active session count is used for releasing the corresponding
       * HTTP configuration after the last session has been released.
       */
      @GuardedBy("SharedHttpConfigPool.lock")
      private int activeSessionCount;

      SharedHttpConfig(@Nonnull HttpConfiguration httpConfig) {
         Validate.notNull(httpConfig, "httpConfig is null");

         this.httpConfig = httpConfig;
         // Starts at zero; the pool increments it right after creating or finding the instance, so
         // a held config always has a count of at least 1.
         this.activeSessionCount = 0;
      }

      HttpConfiguration getHttpConfiguration() {
         return httpConfig;
      }

      synchronized int incrementAndGetActiveSessionCount() {
         activeSessionCount++;
         return activeSessionCount;
      }

      synchronized int decrementAndGetActiveSessionCount() {
         activeSessionCount--;
         return activeSessionCount;
      }
   }

}
