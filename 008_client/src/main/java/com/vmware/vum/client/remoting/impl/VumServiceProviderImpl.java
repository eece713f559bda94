/*
 * Hands out Update Manager services cached per user session and per node id, where the node id is
 * a server guid. getService first makes sure the vmodl packages are registered. It then reuses a
 * cached service (updating its locale) or creates and logs in a new one. sessionEnded logs out and
 * discards every service of the ending session. isUpdateManagerSupported checks a server's version
 * against the minimum supported vCenter.
 */
package com.vmware.vum.client.remoting.impl;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.core.exception.VmodlAlreadyLoadedException;
import com.vmware.vim.vmomi.core.types.VmodlContext;
import com.vmware.vise.security.ClientSessionEndListener;
import com.vmware.vise.usersession.ServerInfo;
import com.vmware.vise.usersession.UserSession;
import com.vmware.vise.usersession.UserSessionService;
import com.vmware.vum.client.VumEndpointInfo;
import com.vmware.vum.client.VumVcService;
import com.vmware.vum.client.exceptions.AuthenticationException;
import com.vmware.vum.client.exceptions.UpdateManagerException;
import com.vmware.vum.client.platform.HttpConfigurationProvider;
import com.vmware.vum.client.remoting.VumService;
import com.vmware.vum.client.remoting.VumServiceProvider;
import com.vmware.vum.client.util.Requirements;
import com.vmware.vum.client.util.Version;

import java.net.URI;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class VumServiceProviderImpl implements VumServiceProvider, ClientSessionEndListener {

   /**
    * Package registered with VmodlContext.initContext before any service is created.
    */
   private static final String UPDATE_MANAGER_VMODL_PACKAGE_ID = 
      "com.vmware.vim.binding.integrity";

   private static final Log LOG = LogFactory.getLog(VumServiceProviderImpl.class);


   private final HttpConfigurationProvider sharedHttpConfigPool;
   private final UserSessionService userSessionService;
   private final VumVcService vumVcService;
   /**
    * Read and written only under the class-level lock in initializeVmodlContext.
    */
   private boolean vmodlContextInitialized = false;
   /**
    * Outer key is the user session's clientId; inner key is the node id, that is the server guid.
    */
   private final ConcurrentMap<String, ConcurrentMap<String, VumService>> vumPerSessionPerNode;

   public VumServiceProviderImpl(final UserSessionService userSessionService, final HttpConfigurationProvider sharedHttpConfigPool,
         final VumVcService vumVcService)
   {
      this.userSessionService = userSessionService;
      this.sharedHttpConfigPool = sharedHttpConfigPool;
      this.vumVcService = vumVcService;
      this.vumPerSessionPerNode = new ConcurrentHashMap<>();
   }

   /* (non-Javadoc)
    * @see com.vmware.vum.client.remoting.VumServiceProvider#getService(java.lang.String)
    */
   @Override
   public synchronized VumService getService(final String nodeId) throws UpdateManagerException {
      
      initializeVmodlContext();

      final UserSession session = userSessionService.getUserSession();
      if (session == null) {
         // A missing user session fails before either map is touched.
         throw new AuthenticationException();
      }
      final String sessionId = session.clientId;

	  ConcurrentMap<String, VumService> vumPerNode;
	  if (vumPerSessionPerNode.containsKey(sessionId)) {
         vumPerNode = vumPerSessionPerNode.get(sessionId);
      } else {
         vumPerNode = new ConcurrentHashMap<>();
         vumPerSessionPerNode.put(sessionId, vumPerNode);
      }

      VumService vumService;
      if (vumPerNode.containsKey(nodeId)) {
         vumService = vumPerNode.get(nodeId);
         //need to update our locale in case user switched locale
         vumService.updateLocaleIfNeeded(session.locale);
      } else {
         // If login fails, the exception propagates and nothing is cached for the node, so the
         // next call tries again. The inner map created above stays in place.
         vumService = createVumService(session, nodeId);
         vumPerNode.put(nodeId, vumService);
      }

      return vumService;
   }
   
   @Override
   public VumService getService(ManagedObjectReference managedObjectReference) throws UpdateManagerException {
      return getService(managedObjectReference.getServerGuid());
   }

   @Override
   public String getNodeId(final ManagedObjectReference managedObjectReference) {
      return managedObjectReference.getServerGuid();
   }


   /* (non-Javadoc)
    * @see com.vmware.vise.security.ClientSessionEndListener#sessionEnded(java.lang.String)
    */
   @Override
   public void sessionEnded(final String sessionId) {
      removeVumServicesForSession(sessionId);
   }

   /**
    * {@inheritDoc}
    *
    * @see com.vmware.vum.client.remoting.VumServiceProvider#isUpdateManagerSupported(java.lang.String)
    */
   public boolean isUpdateManagerSupported(final String serverGuid) {
      for (ServerInfo serverInfo : userSessionService.getUserSession().serversInfo) {
         // The guid match ignores case. An entry whose version is invalid is skipped. The first
         // entry with a valid version decides: supported when its version is at least
         // MIN_SUPPORTED_VCENTER.
         if (serverGuid.equalsIgnoreCase(serverInfo.serviceGuid) && Version.isValidVersion(serverInfo.version)) {
            final Version vcVersion = new Version(serverInfo.version);
            return Requirements.MIN_SUPPORTED_VCENTER.compareTo(vcVersion) <= 0;
         }
      }
      // No matching server with a valid version was found; optimistically assume it is supported.
      return true;
   }

   private VumService createVumService(final UserSession session, final String nodeId) throws UpdateManagerException {

	  // Without endpoint info for the node there is no server address, so creation stops here.
	  final VumEndpointInfo vumExtension = vumVcService.extractVumEndpointInfo(nodeId);
      if (vumExtension == null) {
         throw new UpdateManagerException("Cannot extract VUM server for nodeId: " + nodeId);
      }
      
      final URI vumSdkUri = URI.create(vumExtension.sdkEndpointUrl);

      final String vcGuid = nodeId;
      final String userName = session.userName;
      // Can be null when the node is missing from the session's server list; the null is passed on
      // to login as is.
      final String sessionKey = getVcSessionKey(vcGuid, session);
      final String locale = session.locale;

      final VumService vumService = new VumServiceImpl(vcGuid, sharedHttpConfigPool);
      vumService.login(vumSdkUri, userName, sessionKey, locale);

      return vumService;
   }

   private String getVcSessionKey(final String nodeId, final UserSession session) {
      // The first server entry whose guid matches, ignoring case, supplies the key.
      for (ServerInfo info : session.serversInfo) {
         if (nodeId.equalsIgnoreCase(info.serviceGuid)) {
            return info.sessionKey;
         }
      }
      LOG.error("Session key for node " + nodeId + " was not found.");
      return null;
   }
   
   private void initializeVmodlContext() {
      // The class-level lock serializes this step across all provider instances. The flag is also
      // set on VmodlAlreadyLoadedException, because the packages are already registered in that
      // case.
      synchronized (VumServiceProviderImpl.class) {
         if (vmodlContextInitialized) {
            return;
         }

         final ClassLoader bundleClassLoader = getClass().getClassLoader();
         final ClassLoader savedLoader = Thread.currentThread().getContextClassLoader();
         try {
            Thread.currentThread().setContextClassLoader(bundleClassLoader);

            //initialize Vmodl packages.
            VmodlContext.initContext(new String[] { UPDATE_MANAGER_VMODL_PACKAGE_ID });
            vmodlContextInitialized = true;

         } catch (final VmodlAlreadyLoadedException er) {
            LOG.warn(er);
            vmodlContextInitialized = true;
         } finally {
            Thread.currentThread().setContextClassLoader(savedLoader);
         }
      }
   }
   
   /**
    * An unknown session id is a no-op. Otherwise each service is logged out, then the inner map is
    * cleared and the session entry removed.
    */
   private synchronized void removeVumServicesForSession(final String sessionId) {
      if (vumPerSessionPerNode.containsKey(sessionId)) {
         final ConcurrentMap<String, VumService> vumPerNode = vumPerSessionPerNode.get(sessionId);
         for (VumService vumService : vumPerNode.values()) {
            vumService.logout();
         }
         vumPerNode.clear();
         vumPerSessionPerNode.remove(sessionId);
      }
   }
}
