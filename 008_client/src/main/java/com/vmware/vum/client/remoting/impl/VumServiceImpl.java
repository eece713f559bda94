/*
 * Connects to an Update Manager server for one vCenter node and exposes stubs for its managers.
 * login builds a VMOMI client with a retry callback, fetches the service content, and opens a
 * session. The manager getters then create stubs from references in that content and cache them.
 * Every stub creation runs with the thread context class loader set to this class's loader and
 * restores the previous loader afterward. logout ends the session, shuts down the client, drops
 * every cached stub and releases the HTTP configuration taken at login. Every getter except
 * getVcIntegrity requires a successful login first.
 */
package com.vmware.vum.client.remoting.impl;

import com.vmware.vim.binding.integrity.BaselineGroupManager;
import com.vmware.vim.binding.integrity.BaselineManager;
import com.vmware.vim.binding.integrity.ComplianceStatusManager;
import com.vmware.vim.binding.integrity.DetailedComplianceStatusCollector;
import com.vmware.vim.binding.integrity.FileUploadManager;
import com.vmware.vim.binding.integrity.ScheduledTaskManager;
import com.vmware.vim.binding.integrity.SessionManager;
import com.vmware.vim.binding.integrity.UpdateManager;
import com.vmware.vim.binding.integrity.UpgradeProductManager;
import com.vmware.vim.binding.integrity.UpgradeReleaseManager;
import com.vmware.vim.binding.integrity.UserSession;
import com.vmware.vim.binding.integrity.VUMTaskManager;
import com.vmware.vim.binding.integrity.VcIntegrity;
import com.vmware.vim.binding.integrity.VcIntegrityContent;
import com.vmware.vim.binding.integrity.fault.IncompatibleVc;
import com.vmware.vim.binding.integrity.fault.NoEntities;
import com.vmware.vim.binding.integrity.option.OptionManager;
import com.vmware.vim.binding.integrity.version.internal.version1;
import com.vmware.vim.binding.vim.fault.InvalidLocale;
import com.vmware.vim.binding.vim.fault.InvalidLogin;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fault.SecurityError;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vim.vmomi.client.ext.InvocationContext;
import com.vmware.vim.vmomi.client.ext.RequestRetryCallback;
import com.vmware.vim.vmomi.client.http.HttpClientConfiguration;
import com.vmware.vim.vmomi.client.http.HttpConfiguration;
import com.vmware.vim.vmomi.core.types.VmodlType;
import com.vmware.vim.vmomi.core.types.VmodlTypeMap;
import com.vmware.vum.client.exceptions.AuthenticationException;
import com.vmware.vum.client.exceptions.UpdateManagerException;
import com.vmware.vum.client.platform.HttpConfigurationProvider;
import com.vmware.vum.client.remoting.VumService;
import com.vmware.vum.client.util.Version;

import java.net.URI;
import java.util.Objects;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class VumServiceImpl implements VumService {
   


   private static final Log LOG = LogFactory.getLog(VumServiceImpl.class);

   /**
    * Fixed managed-object id; login combines it with the WSDL name of the VcIntegrity type and
    * vcGuid to address the service instance.
    */
   private static final String SERVICE_INSTANCE_MOREF  = "Integrity.VcIntegrity";
   /**
    * Limit checked by the retry callback: once the attempt count it receives reaches 2, it stops
    * asking for retries.
    */
   private static final int MAX_RETRY_COUNT = 2;

   private final HttpConfigurationProvider httpConfigProvider;
   private final String                    vcGuid;

   /**
    * Set by login and cleared by logout; vcIntegrityContent holds the references from which every
    * manager stub below is created.
    */
   private VcIntegrity                    vcIntegrity;
   private VcIntegrityContent vcIntegrityContent;
   /**
    * Cached stubs, null until their getter is first called after login. logout resets them to null
    * so a later login builds new ones on the new client.
    */
   private UpdateManager                    updateManager;
   private UpgradeReleaseManager             releaseManager;
   private OptionManager optionManager;
   private UpgradeProductManager productManager;
   private ComplianceStatusManager         complianceManager;
   private BaselineManager                     baselineManager;
   private BaselineGroupManager              baselineGroupManager;
   private VUMTaskManager                  vumTaskManager;
   private FileUploadManager             fileUploadManager;
   private ScheduledTaskManager scheduledTaskManager;

   /**
    * Kept after login so relogin and updateLocaleIfNeeded can open a new session with the same
    * user name, session key and locale.
    */
   private UserSession vumSession;
   private SessionManager vumSessionMgr;
   private String vcUserName; // VC instance user name
   private String vcUserSessionKey; // VC instance user session key
   private String locale;
 
   /**
    * Non-null only between a successful login and either logout or a failed login;
    * validateVmomiClientIsNotNull relies on this.
    */
   private Client vumVmomiClient;


   /**
    * The entry point to the Vmomi code.
    *
    * @param vcGuid
    *          The globally unique id of the server picked by the user
    * @param httpConfigProvider
    *          httpConfigProvider
    */
   VumServiceImpl(final String vcGuid, final HttpConfigurationProvider httpConfigProvider) {
      // No connection is made here; login does all network work.
      this.vcGuid = vcGuid;
      this.httpConfigProvider = httpConfigProvider;
   }
   /**
    * {@inheritDoc}
    *
    * @see
    * com.vmware.vum.client.remoting.VumService#getVcIntegrity()
    */
   public VcIntegrity getVcIntegrity() {
      // Returns the field without the client check the other getters make, so the result is null
      // before login and after logout.
      return vcIntegrity;
   }

   /**
    * {@inheritDoc}
    *
    * @see
    * com.vmware.vum.client.remoting.VumService#getUpdateManager()
    */
   public UpdateManager getUpdateManager() {
      // Throws IllegalStateException when there is no client. The first call creates the stub from
      // the reference in the login content, and later calls return the cached one. The other
      // manager getters follow the same pattern.
      validateVmomiClientIsNotNull();
      if (updateManager == null) {
         updateManager = switchClassLoaderAndCreateStub(UpdateManager.class, vcIntegrityContent.getUpdateManager());
      }
      return updateManager;
   }

   /**
    * {@inheritDoc}
    *
    * @see
    * com.vmware.vum.client.remoting.VumService#getReleaseManager()
    */
   public UpgradeReleaseManager getReleaseManager() {
      validateVmomiClientIsNotNull();
      if (releaseManager == null) {
         releaseManager =
            switchClassLoaderAndCreateStub(UpgradeReleaseManager.class, vcIntegrityContent.getUpgradeReleaseManager());
      }
      return releaseManager;
   }
   
   /**
    * {@inheritDoc}
    *
    * @see
    * com.vmware.vum.client.remoting.VumService#getProductManager()
    */
   public UpgradeProductManager getProductManager() {
      validateVmomiClientIsNotNull();
      if (productManager == null) {
         productManager = switchClassLoaderAndCreateStub(UpgradeProductManager.class, vcIntegrityContent.getUpgradeProductManager());
      }
      return productManager;
   }
   
   /**
    * {@inheritDoc}
    *
    * @see
    * com.vmware.vum.client.remoting.VumService#getOptionManager()
    */
   public OptionManager getOptionManager() {
      validateVmomiClientIsNotNull();
      if (optionManager == null) {
         optionManager = switchClassLoaderAndCreateStub(OptionManager.class, vcIntegrityContent.getOptionManager());
      }
      return optionManager;
   }
   

   /**
    * {@inheritDoc}
    *
    * @see
    * com.vmware.vum.client.remoting.VumService#getComplianceManager()
    */
   public ComplianceStatusManager getComplianceManager() {
      validateVmomiClientIsNotNull();
      if (complianceManager == null) {
         complianceManager =
            switchClassLoaderAndCreateStub(ComplianceStatusManager.class, vcIntegrityContent.getComplianceStatusManager());
      }
      return complianceManager;
   }
   

   /**
    * {@inheritDoc}
    *
    * @see com.vmware.vum.client.remoting.VumService#getBaselineManager()
    */
   public BaselineManager getBaselineManager() {
      validateVmomiClientIsNotNull();
      if (baselineManager == null) {
         baselineManager = switchClassLoaderAndCreateStub(BaselineManager.class, vcIntegrityContent.getBaselineManager());
      }
      return baselineManager;
   }

   /**
    * {@inheritDoc}
    *
    * @see
    * com.vmware.vum.client.remoting.VumService#getBaselineGroupManager()
    */
   public BaselineGroupManager getBaselineGroupManager() {
      validateVmomiClientIsNotNull();
      if (baselineGroupManager == null) {
         baselineGroupManager =
            switchClassLoaderAndCreateStub(BaselineGroupManager.class, vcIntegrityContent.getBaselineGroupManager());
      }
      return baselineGroupManager;
   }
   
   /**
    * {@inheritDoc}
    *
    * @see com.vmware.vum.client.remoting.VumService#getVumTaskManager()
    */
   public VUMTaskManager getVumTaskManager() {
      validateVmomiClientIsNotNull();
      if (vumTaskManager == null) {
         vumTaskManager = switchClassLoaderAndCreateStub(VUMTaskManager.class, vcIntegrityContent.getTaskManager());
      }
      return vumTaskManager;
   }
   
   
   /**
    * {@inheritDoc}
    *
    * @see com.vmware.vum.client.remoting.VumService#getScheduleTaskManager()
    */
   public ScheduledTaskManager getScheduleTaskManager() {
      validateVmomiClientIsNotNull();
      if (scheduledTaskManager == null) {
         scheduledTaskManager = switchClassLoaderAndCreateStub(ScheduledTaskManager.class, vcIntegrityContent.getScheduledTaskManager());
      }
      return scheduledTaskManager;
   }

   /**
    * {@inheritDoc}
    *
    * @see com.vmware.vum.client.remoting.VumService#getFileUploadManager()
    */
   public FileUploadManager getFileUploadManager() {
      validateVmomiClientIsNotNull();
      if (fileUploadManager == null) {
         fileUploadManager = switchClassLoaderAndCreateStub(FileUploadManager.class, vcIntegrityContent.getFileUploadManager());
      }
      return fileUploadManager;
   }


   /**
    * {@inheritDoc}
    *
    * @see com.vmware.vum.client.remoting.VumService#getDetailedComplianceStatusCollector(java.lang.Class, com.vmware.vim.binding.vmodl.ManagedObjectReference)
    */
   @Override
   public <T extends DetailedComplianceStatusCollector> T getDetailedComplianceStatusCollector(final Class<T> complianceStatusCollectorClass, final ManagedObjectReference complianceStatusCollectorRef) {
      // Not cached: each call creates a new stub of the requested class for the given reference.
      validateVmomiClientIsNotNull();
      return switchClassLoaderAndCreateStub(complianceStatusCollectorClass, complianceStatusCollectorRef);
   }


   /**
    * Read from the content fetched at login; null when the server reports no valid version.
    */
   @Override
   public Version getApiVersion() {
      validateVmomiClientIsNotNull();
      final String apiVersion = vcIntegrityContent.getApiVersion();
      // An API version string that fails Version.isValidVersion yields null instead of an
      // exception, so callers must handle null.
      return Version.isValidVersion(apiVersion) ? new Version(apiVersion) : null;
   }


   /**
    * {@inheritDoc}
    *
    * @throws UpdateManagerException
    *
    * @see com.vmware.vum.client.remoting.VumService#login(java.net.URI, java.lang.String, java.lang.String, java.lang.String)
    */
   @Override
   public void login(final URI serverUrl, final String userName, final String userSessionKey, final String locale) throws UpdateManagerException {

      // Credentials are stored before connecting, and they stay set even when the login below
      // fails.
      vcUserName = userName;
      vcUserSessionKey = userSessionKey;
      this.locale = locale;

      // The loader switch covers the whole login so that type lookup, client creation and stub
      // creation resolve classes through this class's loader. The finally block restores the
      // caller's loader on every path.
      final ClassLoader savedClassLoader = switchClassLoader();
      // Records whether a configuration was taken from the provider, so the RuntimeException
      // handler releases only one it actually acquired.
      boolean httpConfigTaken = false;
      try {
         String serviceInstanceTypeName = null;
         // Get the serviceInstance MOR
         VmodlType vumServiceInstanceType = VmodlTypeMap.Factory.getTypeMap().getVmodlType(VcIntegrity.class);
         // If the type map has no entry for VcIntegrity, the service instance cannot be addressed,
         // and login fails as an authentication error.
         if (vumServiceInstanceType == null)
         {
            throw new AuthenticationException();
         }
         serviceInstanceTypeName = vumServiceInstanceType.getWsdlName();
         final ManagedObjectReference vumServiceInstanceRef = new ManagedObjectReference(serviceInstanceTypeName,
                                                                                    SERVICE_INSTANCE_MOREF,
                                                                                    vcGuid);
         final HttpConfiguration httpConfig = httpConfigProvider.getHttpConfig();
         httpConfigTaken = true;

         final HttpClientConfiguration clientConfig = HttpClientConfiguration.Factory.newInstance();
         clientConfig.setHttpConfiguration(httpConfig);
         // Attaching the callback here routes every later request made through this client,
         // including manager calls, through the retry logic below.
         clientConfig.setRequestRetryCallback(requestRetryCallback);
         vumVmomiClient = Client.Factory.createClient(serverUrl,
                                         version1.class,
                                         clientConfig);

         vcIntegrity = vumVmomiClient
            .createStub(VcIntegrity.class, vumServiceInstanceRef);

         // The order matters: content must be retrieved before the session manager stub can be
         // made, and the session manager must exist before the session login.
         vcIntegrityContent = vcIntegrity.retrieveVcIntegrityContent();
         vumSessionMgr = vumVmomiClient
                  .createStub(SessionManager.class, vcIntegrityContent.getSessionManager());

         // The returned session's key is what sessionIsActive later asks the server about.
         vumSession = vumSessionMgr.login(vcUserName, vcUserSessionKey, this.locale);
      } catch (final InvalidLogin ex) {
         LOG.error("Exception creating VumService:", ex);
         shutdownVmomiClient();
         httpConfigProvider.releaseHttpConfig();
         throw new AuthenticationException(ex);
      } catch (final IncompatibleVc ex) {
         LOG.error("Exception creating VumService:", ex);
         shutdownVmomiClient();
         httpConfigProvider.releaseHttpConfig();
         throw new AuthenticationException(ex);
      } catch (final InvalidLocale ex) {
         LOG.error("Exception creating VumService:", ex);
         shutdownVmomiClient();
         httpConfigProvider.releaseHttpConfig();
         throw new AuthenticationException(ex);
      } catch (final RuntimeException ex) {
         LOG.error("Exception creating VumService:", ex);
         shutdownVmomiClient();
         if (httpConfigTaken) {
            httpConfigProvider.releaseHttpConfig();
         }
         throw ex;
      } finally {
         Thread.currentThread().setContextClassLoader(savedClassLoader);
      }
   }

   /**
    * Shuts down the client of a failed login, logging any failure, and forgets it.
    */
   private void shutdownVmomiClient() {
      // A failure during shutdown is only logged, so the exception that ended the login is the one
      // the caller sees.
      if (vumVmomiClient != null) {
         try {
            vumVmomiClient.shutdown();
         } catch (final Exception e) {
            LOG.error("Error shutdown Vmomi client:", e);
         }
         // Clearing the client makes every manager getter throw IllegalStateException until the
         // next successful login.
         vumVmomiClient = null;
      }
   }


   /**
    * {@inheritDoc}
    *
    * @see com.vmware.vum.client.remoting.VumService#logout()
    */
   @Override
   public void logout() {
      try {
         // The server logout is attempted only for a live session. A failure there is logged and
         // local cleanup continues.
         if (sessionIsActive()) {
            vumSessionMgr.logout();
         }
      } catch (final Exception e) {
         LOG.error("Error logging out of VUM server:", e);
      }
      if (vumVmomiClient != null) {
         vumVmomiClient.shutdown();
      }
      vumVmomiClient = null;
      vumSession = null;
      vumSessionMgr = null;

      vcIntegrity = null;
      vcIntegrityContent = null;

      // Cached stubs belong to the client just shut down, so they are dropped and recreated
      // against the next login's client.
      updateManager = null;
      releaseManager = null;
      productManager = null;
      optionManager = null;
      scheduledTaskManager = null;

      complianceManager = null;

      baselineManager = null;
      baselineGroupManager = null;
      vumTaskManager = null;
      fileUploadManager = null;
      // Matches the getHttpConfig call made during login.
      httpConfigProvider.releaseHttpConfig();
   }


   @Override
   public void updateLocaleIfNeeded(final String newLocale) {
      try {
         // Objects.equals treats two null locales as equal. For example, going from "en" to "fr"
         // logs out, stores "fr" and logs in again, while "en" to "en" does nothing.
         if(!Objects.equals(locale, newLocale)) {
            // Without a session manager, that is before login, the stored locale is left
            // unchanged.
            if(vumSessionMgr != null) {
               vumSessionMgr.logout();
               locale = newLocale;
               vumSession = vumSessionMgr.login(vcUserName, vcUserSessionKey, locale);
            }
         }
      } catch (final Exception ex) {
         // Failures are logged and swallowed, so the caller keeps using this service whatever the
         // outcome.
         LOG.error("Couldn't update the locale to " + newLocale, ex);
      }
   }


   private boolean sessionIsActive() {
      // Short-circuits to false with no remote call when either the manager or the session is
      // missing. Otherwise the server decides from the session key.
      return vumSessionMgr != null && vumSession != null && vumSessionMgr.sessionIsActive(vumSession.getKey());
   }

   /**
    * Replaces vumSession with a new session using the stored credentials; does nothing when no
    * session manager exists.
    */
   private void relogin() throws Exception {
      if(vumSessionMgr != null) {
         vumSession = vumSessionMgr.login(vcUserName, vcUserSessionKey, locale);
      }
   }

   /**
    * Swaps in this class's loader only for the duration of createStub and restores the previous
    * loader even if createStub throws.
    */
   private <T extends ManagedObject> T switchClassLoaderAndCreateStub(final Class<T> stubClass, final ManagedObjectReference stubReference) {
      final ClassLoader savedClassLoader = switchClassLoader();
      try {
         return vumVmomiClient.createStub(stubClass, stubReference);
      } finally {
         Thread.currentThread().setContextClassLoader(savedClassLoader);
      }
   }

   /**
    * Returns the previous loader; callers must restore it in a finally block, as login and
    * switchClassLoaderAndCreateStub do.
    */
   private ClassLoader switchClassLoader() {
      final ClassLoader savedLoader = Thread.currentThread().getContextClassLoader();
      final ClassLoader bundleClassLoader = getClass().getClassLoader();
      Thread.currentThread().setContextClassLoader(bundleClassLoader);
      return savedLoader;
   }

   private void validateVmomiClientIsNotNull() {
      if (vumVmomiClient == null) {
         throw new IllegalStateException("No vmomi client. Try to login first.");
      }
   }

   /**
    * Decides whether the client repeats a failed request. NoEntities and any non-SecurityError
    * give false. A SecurityError with count at 2 or more gives false. With a lower count, an
    * active session gives true without relogin; otherwise a relogin is tried and true is returned.
    */
   private final RequestRetryCallback requestRetryCallback = new RequestRetryCallback() {

      @Override
      public boolean retry(Exception exception, final InvocationContext invocationContext, final int count) {
         if (exception instanceof NoEntities) {
            //no entities is an exception thrown from the server not related to login, so we don't expect relogin to fix the problem. 
            return false;
         }
         
         LOG.warn("Request failed", exception);
         if (!(exception instanceof SecurityError)) {
            LOG.warn("Error is not SecurityError, no relogin will be attempted", exception);
            return false;
         }
         if (count >= MAX_RETRY_COUNT) {
            LOG.warn(String.format("Relogin failed %s times, no relogin will be attempted", MAX_RETRY_COUNT));
            return false;
         }
         if (sessionIsActive()) {
            LOG.warn("VUM session is active, no relogin will be attempted");
            return true;
         }
         try {
            LOG.warn("Attempting relogin to VUM server");
            relogin();
         } catch (final Exception ex) {
            LOG.error("Error reloging to VUM server:", ex);
         }
         // True is returned even when relogin threw, so the request is repeated. If it fails
         // again, the higher count eventually stops the retries at MAX_RETRY_COUNT.
         return true;
      }
   };
}
