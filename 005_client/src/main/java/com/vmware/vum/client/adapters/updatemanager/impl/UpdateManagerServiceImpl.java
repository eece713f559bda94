/*
 * Connects to an Update Manager server over a VMOMI client and gives out stubs for its managed
 * objects. login builds an HTTP client configuration from the shared pool and the static thread
 * pool, then creates the client. It reads the service content through the VcIntegrity root object,
 * logs a session in and builds the enum description provider. The manager getters lazily create
 * and cache stubs from that service content, so they need a successful login first. logout ends
 * the session, shuts the client down, clears the cached stubs and releases the pooled HTTP config,
 * while a retry callback re-logs in on security errors using the credentials login saved.
 */
package com.vmware.vum.client.adapters.updatemanager.impl;

import com.vmware.vim.binding.integrity.BaselineGroupManager;
import com.vmware.vim.binding.integrity.BaselineManager;
import com.vmware.vim.binding.integrity.ComplianceStatusManager;
import com.vmware.vim.binding.integrity.EulaManager;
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
import com.vmware.vim.binding.integrity.VirtApplianceManager;
import com.vmware.vim.binding.integrity.option.OptionManager;
import com.vmware.vim.binding.integrity.version.internal.version1;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.MethodFault;
import com.vmware.vim.binding.vmodl.fault.SecurityError;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vim.vmomi.client.exception.ConnectionException;
import com.vmware.vim.vmomi.client.ext.InvocationContext;
import com.vmware.vim.vmomi.client.ext.RequestRetryCallback;
import com.vmware.vim.vmomi.client.ext.ResultInterceptor;
import com.vmware.vim.vmomi.client.http.HttpClientConfiguration;
import com.vmware.vim.vmomi.client.http.HttpConfiguration;
import com.vmware.vim.vmomi.core.types.VmodlTypeMap;
import com.vmware.vise.util.concurrent.WorkerThreadFactory;
import com.vmware.vise.vim.commons.MixedUtil;
import com.vmware.vise.vim.commons.vmomi.SharedHttpConfigPool;
import com.vmware.vum.client.adapters.updatemanager.EnumDescriptionProvider;
import com.vmware.vum.client.adapters.updatemanager.UpdateManagerService;
import com.vmware.vum.client.adapters.vc.VumVcService;
import com.vmware.vum.client.exceptions.UpdateManagerConnectionException;

import java.net.URI;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class UpdateManagerServiceImpl implements UpdateManagerService {

   private final static Log _logger =
      LogFactory.getLog(UpdateManagerServiceImpl.class);

   /**
    * Object id of the server's root object; login combines it with the VcIntegrity WSDL type name
    * and the vCenter service GUID to build the reference it stubs.
    */
   private static final String SERVICE_INSTANCE_MOREF = "Integrity.VcIntegrity";

   /**
    * Placeholder returned by getName until setName receives a non-null name; setName(null) also
    * falls back to it.
    */
   private static final String NO_NAME = "--";
   
   /**
    * Bound checked in the retry callback: a call may be retried only while the reported count is
    * below this, so with 2, counts 0 and 1 can retry and count 2 or more never does.
    */
   private static final int MAX_RETRY_COUNT = 2;

   /**
    * Created during field initialisation; the anonymous callback keeps a reference to this
    * instance so it can read the session fields and call relogin.
    */
   private final RequestRetryCallback _retryCallback = 
      createNotAuthenticatedInterceptor();

   private final ResultInterceptor _resultInterceptor =
      createResultInterceptor();

   /**
    * Connection parameters saved by login; relogin reuses the user name, session key and locale,
    * and logout uses the URL string to release the pooled HTTP config.
    */
   private URI _vumServerUrl = null;
   private String _vcUserName = null;
   private String _vcUserSessionKey = null;
   private String _locale = null;
   private String _name = NO_NAME;

   /**
    * Service content read from the root object at login; every lazy manager getter takes its
    * object reference from here.
    */
   private VcIntegrityContent _vumServiceContent;

   private VcIntegrity _vcIntegrity;
   /**
    * Session returned by the server's login; isConnected checks its key, relogin replaces it and
    * logout sets it to null.
    */
   private UserSession _userSession;

   // Interfaces passed at construction
   private final VumVcService _vcService;
   /**
    * Source of HTTP configurations keyed by the server URL string; login takes one and logout
    * releases it under the same key.
    */
   private final SharedHttpConfigPool _sharedHttpConfigPool;

   /**
    * Client created by login; createStub goes through it, so no stub can be made before login or
    * after logout has set it to null.
    */
   private Client _vumVmomiClient;
   /**
    * Stubs below are filled on first use by their getters and set to null by logout, so after a
    * new login the getters build fresh stubs on the new client.
    */
   private SessionManager _vumSessionMgr;
   private OptionManager _optionManager;
   private UpdateManager _updateManager;
   private BaselineManager _baselineManager;
   private UpgradeProductManager _upgradeProductManager;
   private UpgradeReleaseManager _upgradeReleaseManager;
   private BaselineGroupManager _baselineGroupManager;
   private ComplianceStatusManager _complianceStatusManager;
   private VirtApplianceManager _virtualApplianceManager;
   private FileUploadManager _fileUploadManager;
   private VUMTaskManager _vumTaskManager;
   private EulaManager _eulaManager;
   private ScheduledTaskManager _scheduledTaskManager;
   private EnumDescriptionProvider _enumDescriptionProvider;

   //Creates a thread pool that creates new threads as needed,
   //but will reuse previously constructed threads when they are
   //available.
   public static ExecutorService threadPool =
     Executors.newCachedThreadPool(new WorkerThreadFactory("vum-pool"));

   public UpdateManagerServiceImpl(final VumVcService newVcService) {
      // Leaves the HTTP config pool null.
      this(newVcService, null);
   }

   public UpdateManagerServiceImpl(final VumVcService newVcService,
                                   final SharedHttpConfigPool sharedHttpConfigPool) {
      _vcService = newVcService;
      _sharedHttpConfigPool = sharedHttpConfigPool;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public String getName() {
      return _name;
   }

   /**
    * Sets the name of the vum service instance.
    * @param serviceName
    */
   void setName(final String serviceName) {
      // A null name maps to the placeholder, so getName never returns null.
      if (serviceName == null) {
         _name = NO_NAME;
      } else {
         _name = serviceName;
      }
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void login(final URI serverUrl, 
                     final String userName, 
                     final String userSessionKey, 
                     final String locale,
                     final String serverThumbprint) throws Exception {
      // Stored before connecting so relogin can repeat the session login with the same values.
      _vumServerUrl = serverUrl;
      _vcUserName = userName;
      _vcUserSessionKey = userSessionKey;
      _locale = locale;

      // The config is looked up by the URL string and the server thumbprint; the same URL string
      // is the key passed to releaseHttpConfig in logout.
      final HttpConfiguration httpConfig = _sharedHttpConfigPool
         .getHttpConfig(serverUrl.toString(), null, serverThumbprint);
      final HttpClientConfiguration clientConfig =
         HttpClientConfiguration.Factory.newInstance();
      clientConfig.setExecutor(threadPool);
      clientConfig.setHttpConfiguration(httpConfig);
      // Attaching the retry callback and result interceptor here makes every call made through
      // this client pass through them.
      clientConfig.setRequestRetryCallback(_retryCallback);
      clientConfig.setResultInterceptor(_resultInterceptor);

      // The client is bound to the version1 interface version for all calls it makes.
      _vumVmomiClient = Client.Factory.createClient(_vumServerUrl,
         version1.class, clientConfig);
      // The reference type is taken from the VMODL type map so it matches the wire name the server
      // expects for VcIntegrity.
      final String serviceInstanceTypeName = VmodlTypeMap.Factory.getTypeMap()
         .getVmodlType(VcIntegrity.class).getWsdlName();
      final ManagedObjectReference vumServiceInstanceRef =
         new ManagedObjectReference(serviceInstanceTypeName,
            SERVICE_INSTANCE_MOREF, _vcService.getServiceGuid());
      // Needs _vumVmomiClient, so it must come after the client is created.
      _vcIntegrity = createStub(VcIntegrity.class, vumServiceInstanceRef);

      try {
         // First remote call; the session manager and every lazy getter depend on the content it
         // returns.
         _vumServiceContent = _vcIntegrity.retrieveVcIntegrityContent();
         _vumSessionMgr =
            createStub(SessionManager.class, _vumServiceContent.getSessionManager());
         // The resulting session is what isConnected checks and what the retry callback replaces
         // on a security error.
         _userSession =
            _vumSessionMgr.login(_vcUserName, _vcUserSessionKey, _locale);
         // getUpdateManager reads _vumServiceContent, so this step must follow the content
         // retrieval above.
         _enumDescriptionProvider = new EnumDescriptionProvider(
            _vcIntegrity.getDescription(), getUpdateManager());

      } catch (final Exception ex) {
         // Catch exception and throw it in the context of useful information
         // that callers use to show error details.
         final MethodFault connectionFault = MixedUtil.getMethodFault(ex);
         // Fields set before the failure, such as the client and root stub, remain set; a later
         // logout is what clears them.
         throw connectionFault;
      }
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void logout() {
      // The session is only logged out when a session manager exists and isConnected confirms with
      // the server that the session is still active.
      if (_vumSessionMgr != null) {
         // Logout only if already connected
         if (isConnected()) {
            _vumSessionMgr.logout();
         }
         // Cleared even when the server-side logout was skipped, so isConnected returns false
         // afterwards.
         _userSession = null;
      }
      if (_vumVmomiClient != null) {
         // Release resources associated with the server
         _vumVmomiClient.shutdown();
         _vumVmomiClient = null;

         // Clearing these makes each lazy getter create a new stub on the next login's client
         // instead of reusing one bound to the shut-down client.
         _vcIntegrity = null;
         _vumServiceContent = null;
         _vumSessionMgr = null;
         _enumDescriptionProvider = null;
         _optionManager = null;
         _updateManager = null;
         _baselineManager = null;
         _upgradeProductManager = null;
         _upgradeReleaseManager = null;
         _baselineGroupManager = null;
         _complianceStatusManager = null;
         _virtualApplianceManager = null;
         _fileUploadManager = null;
         _vumTaskManager = null;
         _eulaManager = null;
         _scheduledTaskManager = null;
      }
      // Releases the config taken in login under the same URL key, whether or not a client was
      // still open.
      _sharedHttpConfigPool.releaseHttpConfig(_vumServerUrl.toString());
   }

   /*
    * Getters
    */

   /**
    * {@inheritDoc}
    */
   @Override
   public VumVcService getVcService() {
      return _vcService;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public VcIntegrity getVcIntegrity() {
      return _vcIntegrity;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public EnumDescriptionProvider getEnumDescriptionProvider() {
      return _enumDescriptionProvider;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public OptionManager getOptionManager() {
      // Lazy creation: the first call builds a stub from the reference in the service content and
      // later calls return the cached one until logout clears it; the other manager getters below
      // follow the same pattern.
      if (_optionManager == null) {
         _optionManager = createStub(OptionManager.class, _vumServiceContent
                                        .getOptionManager());
      }
      return _optionManager;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public UpdateManager getUpdateManager() {
      if (_updateManager == null) {
         // Also called by login while building the enum description provider, so this stub is
         // normally already cached after login.
         _updateManager = createStub(UpdateManager.class, _vumServiceContent
                                        .getUpdateManager());
      }
      return _updateManager;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public BaselineManager getBaselineManager() {
      if (_baselineManager == null) {
         _baselineManager = createStub(BaselineManager.class, _vumServiceContent
                                          .getBaselineManager());
      }
      return _baselineManager;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public UpgradeProductManager getUpgradeProductManager() {
      if (_upgradeProductManager == null) {
         _upgradeProductManager =
            createStub(UpgradeProductManager.class, _vumServiceContent.getUpgradeProductManager());
      }
      return _upgradeProductManager;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public UpgradeReleaseManager getUpgradeReleaseManager() {
      if (_upgradeReleaseManager ==  null) {
         _upgradeReleaseManager =
            createStub(UpgradeReleaseManager.class, _vumServiceContent
               .getUpgradeReleaseManager());
      }
      return _upgradeReleaseManager;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public BaselineGroupManager getBaselineGroupManager() {
      if (_baselineGroupManager == null) {
         _baselineGroupManager = createStub(BaselineGroupManager.class, _vumServiceContent
                                               .getBaselineGroupManager());
      }
      return _baselineGroupManager;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public ComplianceStatusManager getComplianceStatusManager() {
      if (_complianceStatusManager == null) {
         _complianceStatusManager =
            createStub(ComplianceStatusManager.class, _vumServiceContent
               .getComplianceStatusManager());
      }
      return _complianceStatusManager;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public VirtApplianceManager getVirtualApplianceManager() {
      if (_virtualApplianceManager == null) {
         _virtualApplianceManager =
            createStub(VirtApplianceManager.class, _vumServiceContent
               .getVirtApplianceManager());
      }
      return _virtualApplianceManager;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public FileUploadManager getFileUploadManager() {
      if (_fileUploadManager == null) {
         _fileUploadManager = createStub( FileUploadManager.class, 
                                          _vumServiceContent.getFileUploadManager());
      }
      return _fileUploadManager;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public VUMTaskManager getVumTaskManager() {
      if (_vumTaskManager == null) {
         // The task manager reference comes from the service content's getTaskManager entry.
         _vumTaskManager = createStub(VUMTaskManager.class, _vumServiceContent
                                         .getTaskManager());
      }
      return _vumTaskManager;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public EulaManager getEulaManager() {
      if (_eulaManager == null) {
         _eulaManager = createStub(EulaManager.class, _vumServiceContent
                                      .getEulaManager());
      }
      return _eulaManager;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public ScheduledTaskManager getScheduledTaskManager() {
      if (_scheduledTaskManager == null) {
         _scheduledTaskManager =
            createStub(ScheduledTaskManager.class, _vumServiceContent
                     .getScheduledTaskManager());
      }
      return _scheduledTaskManager;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public <T extends ManagedObject> T getManagedObject(final ManagedObjectReference moRef,
                                                       final Class<T> moType) {
      // Not cached: each call builds a new stub for the given reference and type.
      return createStub(moType, moRef);
   }

   /*
    * Helpers
    */

   /**
    * Creates a stub instance.
    * @param moType
    * @param moRef
    * @return
    */
   private <T extends ManagedObject> T createStub(final Class<T> moType,
                                                    final ManagedObjectReference moRef) {
      // workaround: we need to set the proper classloader for defining the methods and properties of the vmomi stubs...
      final ClassLoader oldClassLoader = Thread.currentThread().getContextClassLoader();
      // Stub creation resolves the stub's methods and properties through the thread's context
      // class loader, so it is switched to the loader of this class for the call.
      final ClassLoader bundleClassLoader = UpdateManagerServiceImpl.class.getClassLoader();
      try {
         Thread.currentThread().setContextClassLoader(bundleClassLoader);
         return _vumVmomiClient.<T>createStub(moType, moRef);
      } finally {
         // Runs in finally so the caller's context class loader is restored even when stub
         // creation throws.
         Thread.currentThread().setContextClassLoader(oldClassLoader); 
      }
   }

   /**
    * Checks if the current session is active or not.
    * @return
    */
   private boolean isConnected() {
      // Short-circuits: the remote sessionIsActive call is made only when both the session manager
      // and the session exist locally.
      return _vumSessionMgr != null && _userSession != null
            &&
            _vumSessionMgr.sessionIsActive(_userSession.getKey());
   }

   /**
    * Performs the "relogin" operation on the same server as was last logged
    * in. The assumption is that parameters are cached in UpdateManagerServiceImpl
    * after successfull login operation.
    * @throws Exception
    */
   private void relogin() throws Exception {
      // Does nothing before login or after logout, because the session manager is null then.
      if (_vumSessionMgr != null) {
         _userSession = _vumSessionMgr.login(_vcUserName, _vcUserSessionKey, _locale);
      }
   }

   /**
    * Helper method that just creates an interceptor handler
    *
    * @return
    */
   private RequestRetryCallback createNotAuthenticatedInterceptor() {
      return new RequestRetryCallback() {

         /**
         * {@inheritDoc}
         */
         @Override
         public boolean retry(final Exception fault,
                              final InvocationContext context,
                              final int count) {
            // Example: a SecurityError at count 0 while isConnected is false triggers relogin and
            // returns true; the same error with an active session, any other fault, or a count of
            // 2 returns false.
            boolean doRetry = false;
            // Ensure the retry count doesnt exceed the max.
            if (count < MAX_RETRY_COUNT) {
               // Only security errors are treated as a lost session; other faults are never
               // retried by this callback.
               if (fault instanceof SecurityError) {
                  final boolean connected = isConnected();
                  if (!connected) {
                     try {
                        // Try to re-establish the connection to VUM.
                        relogin();
                     } catch (final Exception ex) {
                        // The failure is only logged, so the original call is still retried and
                        // may fail again with its own fault.
                        _logger.error("Error re-loging into the vum server:", ex);
                     }
                     // Retry even if the relogin attempt failed.
                     doRetry = true;
                  }
               }
            }
            // The interceptor changes no return value or SOAP fault; only client-side exceptions
            // are mapped.
            return doRetry;
         }
      };
   }

   /**
    * Creates the result interceptor.
    * @return ResultInterceptor object that wraps ConnectionExceptions()
    */
   private ResultInterceptor createResultInterceptor() {
      return new ResultInterceptor() {

         /*
          * (non-Javadoc)
          * 
          * @see
          * com.vmware.vim.vmomi.client.ext.ResultInterceptor#handleReturnVal
          * (java.lang.Object, com.vmware.vim.vmomi.client.ext.InvocationContext)
          */
         @Override
         public Object handleReturnVal(final Object returnVal, final InvocationContext context) {
            // Return values pass through unchanged.
            return returnVal;
         }

         /*
          * (non-Javadoc)
          * 
          * @see
          * com.vmware.vim.vmomi.client.ext.ResultInterceptor#handleSoapFault
          * (java.lang.Exception, com.vmware.vim.vmomi.client.ext.InvocationContext)
          */
         @Override
         public Exception handleSoapFault(final Exception vmodlException,
                                          final InvocationContext context) {
            // SOAP faults from the server pass through unchanged.
            return vmodlException;
         }

         /*
          * (non-Javadoc)
          * 
          * @see com.vmware.vim.vmomi.client.ext.ResultInterceptor#handleException
          * (java.lang.Exception, com.vmware.vim.vmomi.client.ext.InvocationContext)
          */
         @Override
         public Exception handleException(final Exception clientEx, final InvocationContext context) {
            if (clientEx instanceof ConnectionException) {
               // Connection failures are wrapped in UpdateManagerConnectionException; any other
               // client exception is returned as it is.
               return new UpdateManagerConnectionException(clientEx);
            }
            return clientEx;
         }
      };
   }
}
