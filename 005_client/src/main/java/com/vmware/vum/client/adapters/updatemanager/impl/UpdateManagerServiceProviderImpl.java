package com.vmware.vum.client.adapters.updatemanager.impl;

import com.vmware.vim.vmomi.core.exception.VmodlAlreadyLoadedException;
import com.vmware.vim.vmomi.core.types.VmodlContext;
import com.vmware.vum.client.adapters.updatemanager.UpdateManagerService;
import com.vmware.vum.client.adapters.updatemanager.UpdateManagerServiceProvider;
import com.vmware.vum.client.adapters.vc.VcServiceProvider;
import com.vmware.vum.client.adapters.vc.VumVcService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The implementation of {@link UpdateManagerServiceProvider}.
 * This class manages the life cycle of {@link UpdateManagerService}s:
 * 1. Provides {@link UpdateManagerService} instances starting a new user session with Update Manager 
 *    (using {@link #getService(String)} method).
 * 2. Invalidates {@link UpdateManagerService}s and ends the corresponding sessions
 *    with Update Manager using {@link #cleanUpUserSessionResources()}.
 *    See {@link UpdateManagerSessionListenerImpl}.
 * 
 *
 * The component maintains a session-based (user session id) map for
 * holding a list of {@link UpdateManagerService}s.
 */
public class UpdateManagerServiceProviderImpl implements
         UpdateManagerServiceProvider {  

   private static final String UPDATE_MANAGER_VMODL_PACKAGE_ID =
            "com.vmware.vim.binding.integrity";

   /**
    * A session's list is created and changed only while holding that session's lock object. Lists
    * are never removed from except as a whole in cleanUpUserSessionResources.
    */
   private final HashMap<String, List<UpdateManagerService>> _vumServicesByUserSession =
            new HashMap<String, List<UpdateManagerService>>();

   // Lock objects are unique for every user session id
   private final ConcurrentHashMap<String, Object> _lockObjectsByUserSession =
            new ConcurrentHashMap<String, Object>();

   private VcServiceProvider _vumVcServiceProvider;
   private UserSessionDetailsProvider _userSessionDetails;
   private UpdateManagerServiceInstantiator _vumServiceInstantiator;
   
   /**
    * This is set only after initContext succeeds. If initContext throws SecurityException or
    * VmodlAlreadyLoadedException it stays false, so the next createVumService tries again.
    */
   private boolean _vmodlContextInitialized = false;

   public UpdateManagerServiceProviderImpl(VcServiceProvider vumVcServiceProvider, 
            UserSessionDetailsProvider userSessionDetails,
            UpdateManagerServiceInstantiator vumServiceInstantiator) {

      _vumVcServiceProvider = vumVcServiceProvider;
      _userSessionDetails = userSessionDetails;
      _vumServiceInstantiator = vumServiceInstantiator;
   }

   @Override
   public UpdateManagerService getService(String vcServiceGuid)
      throws Exception {

      String userSessionClientId = _userSessionDetails.getSessionClientId();

      // This is the fast path without a lock. The locked check below is what guarantees one
      // service per session and VC guid.
      UpdateManagerService userSessionVumService =
               tryGetVumServiceFromCache(userSessionClientId, vcServiceGuid);
      if (userSessionVumService != null) {
         return userSessionVumService;
      }

      // See if there is a prepared lock object for the corresponding user session id.
      // If there is - it will be returned. If there isn't, the newly created
      // SessionBasedLockObject will be returned.
      Object sessionBasedLockObject = new Object();
      // putIfAbsent makes every thread of one user session synchronize on the same object, while
      // different sessions never block each other.
      Object initialValue = 
                  _lockObjectsByUserSession.putIfAbsent(userSessionClientId, 
                                                        sessionBasedLockObject);
      // Now, there will be a lock object.
      // It might be the newly created one or a previously registered one for this user session id.
      if (initialValue != null) {
         sessionBasedLockObject = initialValue;
      }

      synchronized (sessionBasedLockObject) {
         // Ensure that the UpdateManagerService creation operation doesn't exist
         // from the previous operations from this session and it won't happen that the
         // same service is created for the one and the same user session more than once.
         // If there already was a create service operation for this
         // userSessionClientId, there will be a UpdateManagerService registered for it in
         // the _vumServicesByUserSession map.
         userSessionVumService =
                  tryGetVumServiceFromCache(userSessionClientId, vcServiceGuid);
         if (userSessionVumService != null) {
            return userSessionVumService;
         }

         // If creation or login throws, nothing is registered and the lock entry stays. A later
         // call for the same session retries.
         userSessionVumService = createVumService(vcServiceGuid);

         // Register the created service instance for the corresponding user session.
         synchronized (_vumServicesByUserSession) {
            List<UpdateManagerService> vumServices =
                     _vumServicesByUserSession.get(userSessionClientId);
            if (vumServices == null) {
               vumServices = new ArrayList<UpdateManagerService>();
            }

            vumServices.add(userSessionVumService);

            // Only a new list needs to be stored; an existing list was already extended in place.
            if (!_vumServicesByUserSession.containsKey(userSessionClientId)) {
               _vumServicesByUserSession.put(userSessionClientId, 
                                             vumServices);
            }
         }
      }
      return userSessionVumService;
   }
   
   /**
    * Each call builds a new instance that is not cached, so cleanUpUserSessionResources never logs
    * it out.
    */
   @Override
   public UpdateManagerService getServiceWithoutLogin(String vcServiceGuid) {
      
      // VC endpoint is needed to extract information about Update Manager server
      VumVcService vumVcService = _vumVcServiceProvider.getService(vcServiceGuid);
      
      // The session-based cache is not used here.
      return _vumServiceInstantiator.instantiateWithoutLogin(vumVcService);
   }
   
   @Override
   public List<UpdateManagerService> getAllServices() {
      
      List<UpdateManagerService> listVumService =  
               new ArrayList<UpdateManagerService>();
      
      Map<String, VumVcService> vumVcServices = _vumVcServiceProvider.getAllServices();
      for (VumVcService vumVcService : vumVcServices.values()) {
         if (!vumVcService.isVumExtensionRegistered()) {
            continue;
         }
         // These instances use the one-argument constructor, so they get no shared HTTP pool, no
         // name and no login. They are not cached either.
         UpdateManagerServiceImpl vumService = new UpdateManagerServiceImpl(vumVcService);
         listVumService.add(vumService);
      }
      return listVumService;
   }  

   /**
    * Terminates all Update Manager user sessions for the current VI Client user session
    */
   void cleanUpUserSessionResources() {

      List<UpdateManagerService> listVumServices = null;

      String userSessionClientId = _userSessionDetails.getSessionClientId();

      if (!_lockObjectsByUserSession.containsKey(userSessionClientId)) {
         // There never was a UpdateManagerService for this user session.
         return;
      }

      Object sessionBasedLockObject =
               _lockObjectsByUserSession.get(userSessionClientId);

      synchronized (sessionBasedLockObject) {
         // We were waiting for this lock object while the user session was invalidated.
         // Do not continue if this is the case.
         if (!_lockObjectsByUserSession.containsKey(userSessionClientId)) {
            return;
         }

         // Removing the lock entry first means a later getService for the same id registers a
         // fresh lock object and list.
         _lockObjectsByUserSession.remove(userSessionClientId);

         synchronized (_vumServicesByUserSession) {
            if (!_vumServicesByUserSession.containsKey(userSessionClientId)) {
               return;
            }

            listVumServices =
                     _vumServicesByUserSession.get(userSessionClientId);
            _vumServicesByUserSession.remove(userSessionClientId);
         }

         if (listVumServices == null) {
            return;
         }
      }

      // Logout runs outside the lock, so a slow server does not block the session's lock holders.
      // The list is no longer reachable from the maps.
      for (UpdateManagerService vumService : listVumServices) {
         vumService.logout();
      }
   }

   /**
    * Tries to find (in the cache) a UpdateManagerService with the given 
    * vcServiceGuid for the user session.
    * 
    * @param userSessionClientId The id of the current VI Client user session
    * @param vcServiceGuid vCenter guid set in UpdateManagerService
    * @return The first {@link UpdateManagerService} with the specified vcServiceGuid
    * from cache or null if not found.
    */
   private UpdateManagerService tryGetVumServiceFromCache(
            String userSessionClientId, String vcServiceGuid) {

      List<UpdateManagerService> vumServices;
      synchronized (_vumServicesByUserSession) {
         vumServices = _vumServicesByUserSession.get(userSessionClientId);
      }
      
      if (vumServices == null || vumServices.size() == 0) {
         return null;
      }
      
      // The first match wins; the locked recheck in getService keeps one entry per VC guid.
      for (UpdateManagerService vumService : vumServices) {
         if (vumService.getVcService().getServiceGuid().equals(vcServiceGuid)) {
            return vumService;
         }
      }
      
      return null;
   }

   /**
    * Creates a {@link UpdateManagerService} for
    * current session and logs in.
    * 
    * @param vcServiceGuid vCenter guid set in UpdateManagerService
    * @return an instance of logged in UpdateManagerServiceImpl
    */
   private UpdateManagerService createVumService(String vcServiceGuid)
      throws Exception {
      
      initializeVmodlContext();
      VumVcService vumVcService = _vumVcServiceProvider.getService(vcServiceGuid);
      
      return _vumServiceInstantiator.instantiate(vumVcService);
   }
   
   /**
    * Helper method: Initializes the VMODL context in order to be able to load the 
    * VMODL classes included in this package.
    * VMODL context only needs to be initialized once, so _vmodlContextInitialized
    * is used as a flag for that.
    */
   private void initializeVmodlContext() {
      
      if (!_vmodlContextInitialized) {
         
         // The thread's context loader is swapped to this class's loader only for initContext. The
         // finally block restores the caller's loader on every exit path.
         ClassLoader bundleClassLoader = getClass().getClassLoader();
         ClassLoader currentLoader = Thread.currentThread().getContextClassLoader();
         
         try {
            Thread.currentThread().setContextClassLoader(bundleClassLoader);
            VmodlContext.initContext(new String[] {UPDATE_MANAGER_VMODL_PACKAGE_ID});
            
            _vmodlContextInitialized = true;
         } catch (SecurityException e) {
            // Both exceptions are swallowed and leave the flag false, so the call is simply
            // repeated on the next service creation.
            return;
         } catch (VmodlAlreadyLoadedException e) {
            return;
         } finally {
            Thread.currentThread().setContextClassLoader(currentLoader);
         }
      }
   }
}
