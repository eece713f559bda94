/*
 * Reads update-server data registered in vCenter through short-lived VMOMI clients built from the
 * user's session. extractVumEndpointInfo finds the node's ServerInfo in the session and opens a
 * client with the session cookie. It then reads the extension record from the ExtensionManager and
 * caches the endpoint info per node in a static cache shared by all instances.
 * getAdditionalScheduledTaskInfo takes the same client path but runs a PropertyCollector query
 * over scheduled tasks. Each created client is shut down, and the provider's HTTP configuration
 * released, either in a caller's finally block or inside createVmomiClient when creation fails.
 */
package com.vmware.vum.client.vc;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.vmware.vim.binding.impl.vmodl.TypeNameImpl;
import com.vmware.vim.binding.vim.Extension;
import com.vmware.vim.binding.vim.ExtensionManager;
import com.vmware.vim.binding.vim.action.CreateTaskAction;
import com.vmware.vim.binding.vim.scheduler.ScheduledTask;
import com.vmware.vim.binding.vim.scheduler.ScheduledTaskInfo;
import com.vmware.vim.binding.vim.scheduler.ScheduledTaskManager;
import com.vmware.vim.binding.vim.version.version10;
import com.vmware.vim.binding.vmodl.DynamicProperty;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.query.PropertyCollector;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vim.vmomi.client.common.ProtocolBinding;
import com.vmware.vim.vmomi.client.http.HttpClientConfiguration;
import com.vmware.vim.vmomi.client.http.HttpConfiguration;
import com.vmware.vise.usersession.ServerInfo;
import com.vmware.vise.usersession.UserSessionService;
import com.vmware.vum.client.VumEndpointInfo;
import com.vmware.vum.client.VumVcService;
import com.vmware.vum.client.exceptions.UpdateManagerException;
import com.vmware.vum.client.platform.HttpConfigurationProvider;
import com.vmware.vum.client.settings.dto.ScheduledTaskSettingsModel;

import java.net.URI;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A service for accessing VUM specific vSphere data and methods.
 *
 */
public class VumVcServiceImpl implements VumVcService {

   private static final Log LOG = LogFactory.getLog(VumVcServiceImpl.class);
   /**
    * This is a double so the elapsed-time division keeps fractions, e.g. 2,500,000 ns /
    * 1,000,000.0 = 2.5 ms.
    */
   public static final double NANOSECONDS_IN_MILLISECOND = TimeUnit.MILLISECONDS
         .toNanos(1);

   private static final String VUM_SDK_ENDPOINT_TYPE = "SOAP";
   private static final String PROPERTY_COLLECTOR_MANAGED_OBJECT_VALUE = "propertyCollector";
   /**
    * Caps the objects returned by the single retrievePropertiesEx call; this code makes no
    * follow-up call, so tasks beyond that batch are never examined.
    */
   private static final int MAX_RETRIEVED_SCHEDULED_TASKS = 1000;
   private static final String SCHEDULED_TASK_MANAGER_TRAVERSAL_SPEC_NAME = "ScheduledTaskManager::scheduledTask";
   private static final String SCHEDULED_TASK_INFO_PROPERTY_PATH = "info";
   private static final String SCHEDULED_TASK_PROPERTY_PATH = "scheduledTask";

   public static final String UPDATE_MANAGER_EXTENSION_ID = "com.vmware.vcIntegrity";

   private static final String VUM_FILE_UPLOAD_ENDPOINT_TYPE = "http";
   private final HttpConfigurationProvider httpConfigProvider;
   private final UserSessionService userSessionService;

   // cache expiration time in minutes
   private static final long CACHE_EXPIRATION_TIME = 5;
   /**
    * The cache is static, so entries are shared across instances and keyed by service GUID. An
    * entry expires five minutes after it is written, so a re-registered endpoint is seen only
    * after that.
    */
   private static final Cache<String, VumEndpointInfo> SERVERS_CACHE = CacheBuilder
         .newBuilder()
         .expireAfterWrite(CACHE_EXPIRATION_TIME, TimeUnit.MINUTES).build();

   /**
    * Creates a new instance of {@link VumVcServiceImpl}
    * 
    * @param httpConfigurationProvider
    */
   public VumVcServiceImpl(HttpConfigurationProvider httpConfigurationProvider,
         UserSessionService userSessionService) {
      httpConfigProvider = httpConfigurationProvider;
      this.userSessionService = userSessionService;
   }

   @Override
   public VumEndpointInfo extractVumEndpointInfo(String nodeId)
         throws UpdateManagerException {
      // The cache is read by nodeId but written by serviceGuid; the keys agree because
      // getServerInfoByNodeId only returns a server whose serviceGuid equals nodeId.
      VumEndpointInfo fromCache = SERVERS_CACHE.getIfPresent(nodeId);
      if (fromCache != null) {
         return fromCache;
      }

      // Timing starts before the session lookup, so the logged time includes client creation and
      // teardown.
      long timeBeforeHttpCall = System.nanoTime();
      ServerInfo serverInfo = getServerInfoByNodeId(nodeId);
      Client vcVmomiClient = createVmomiClient(serverInfo);
      if (vcVmomiClient == null) {
         // null return value means that createVmomiClient() did not manage
         // to create the client. The exception that was thrown was logged and
         // handled there, so here just return null.
         return null;
      }
      try {

         // The stub is bound to the managed object whose id is the simple class name,
         // "ExtensionManager".
         ExtensionManager em = vcVmomiClient
               .createStub(ExtensionManager.class,
                     ExtensionManager.class.getSimpleName());
         Extension extension = em.findExtension(UPDATE_MANAGER_EXTENSION_ID);

         // If extension was not found in EM fail immediately.
         if (extension == null) {
            // This propagates to the caller; the finally block still shuts the client down.
            throw new UpdateManagerException(
                  "VUM server is not registered with vCenter.");
         }

         String sdkEndpointUrl = null;
         String fileUploadEndpointUrl = null;
         String fileUploadEndpointThumbprint = null;

         // Every endpoint's thumbprint is added to the trusted set, whatever its type. Types are
         // matched ignoring case, and if several entries share a type the last one wins.
         for (Extension.ServerInfo extensionServerInfo : extension.server) {
            httpConfigProvider
                  .addTrustedThumbprint(extensionServerInfo.serverThumbprint);
            // check whether the current endpoint is SDK type
            if (VUM_SDK_ENDPOINT_TYPE
                  .equalsIgnoreCase(extensionServerInfo.type)) {
               sdkEndpointUrl = extensionServerInfo.url;
            } else if (VUM_FILE_UPLOAD_ENDPOINT_TYPE
                  .equalsIgnoreCase(extensionServerInfo.type)) {
               fileUploadEndpointUrl = extensionServerInfo.url;
               fileUploadEndpointThumbprint = extensionServerInfo.serverThumbprint;
            }
         }

         // If the SDK endpoint was not found return null.
         if (sdkEndpointUrl == null) {
            LOG.error(
                  "Couldn't extract VUM SDK endpoint URL from VC extension manager.");
            return null;
         }

         VumEndpointInfo vumEndpointInfo = new VumEndpointInfo(sdkEndpointUrl,
               fileUploadEndpointUrl, fileUploadEndpointThumbprint,
               extension.version);
         if (vumEndpointInfo != null) {
            SERVERS_CACHE.put(serverInfo.serviceGuid, vumEndpointInfo);
         }
         return vumEndpointInfo;
      } finally {
         // This runs on every return and exception once the client exists, so shutdown and the
         // HTTP configuration release happen once per call.
         releaseVmomiClient(vcVmomiClient);
         long timeAfterHttpCall = System.nanoTime();

         LOG.info("Time for extracting VUM Extension info: "
               + ((timeAfterHttpCall - timeBeforeHttpCall)
                     / NANOSECONDS_IN_MILLISECOND)
               + " ms.");
      }
   };

   /**
    * Returns the run times of the first scheduled task whose CreateTaskAction type id equals
    * scheduledTaskTypeId, ignoring case. It returns null when the node, client or collector is
    * missing, when nothing matches, or when retrieval fails.
    */
   public ScheduledTaskSettingsModel getAdditionalScheduledTaskInfo(
         String scheduledTaskTypeId, final String nodeId) {

      long startTime = System.nanoTime();
      ServerInfo serverInfo = getServerInfoByNodeId(nodeId);

      // An unknown nodeId is logged and ends the call before any client or HTTP configuration is
      // taken.
      if (serverInfo == null) {
         LOG.error("Couldn't extract server info by nodeId:" + nodeId);
         return null;
      }

      Client vmomiClient = createVmomiClient(serverInfo);

      if (vmomiClient == null) {
         // null return value means that createVmomiClient() did not manage
         // to create the client. The exception that was thrown was logged and
         // handled there, so here just return null.
         return null;
      }

      try {
         // The stub is bound to the managed object with value "propertyCollector".
         PropertyCollector propertyCollector = vmomiClient
               .createStub(PropertyCollector.class,
                     PROPERTY_COLLECTOR_MANAGED_OBJECT_VALUE);

         if (propertyCollector == null) {
            LOG.error("Couldn't create propertyCollector");
            return null;
         }

         // Construct the filter spec restricting the retrieved data set.
         PropertyCollector.FilterSpec filterSpec = new PropertyCollector.FilterSpec();

         // specify which properties of the objects comprising the set can be
         // collected. Here only the ones needed are selected.
         PropertyCollector.PropertySpec propertySpec = new PropertyCollector.PropertySpec();
         propertySpec.type = new TypeNameImpl(
               ScheduledTask.class.getSimpleName());
         propertySpec.pathSet = new String[] {
               SCHEDULED_TASK_INFO_PROPERTY_PATH };
         filterSpec.propSet = new PropertyCollector.PropertySpec[] { propertySpec };

         // specify the root object from which traversal begins.
         PropertyCollector.ObjectSpec objectSpec = new PropertyCollector.ObjectSpec();
         // Traversal starts at the ScheduledTaskManager, whose reference type and value are both
         // "ScheduledTaskManager". The traversal spec below follows its scheduledTask property to
         // reach the ScheduledTask objects, whose info property is the only one collected.
         objectSpec.obj = new ManagedObjectReference(
               ScheduledTaskManager.class.getSimpleName(),
               ScheduledTaskManager.class.getSimpleName());

         // specify the traversal operation by which we navigate the object
         // structure.
         PropertyCollector.TraversalSpec traversalSpec = new PropertyCollector.TraversalSpec();
         traversalSpec.name = SCHEDULED_TASK_MANAGER_TRAVERSAL_SPEC_NAME;
         traversalSpec.type = new TypeNameImpl(
               ScheduledTaskManager.class.getSimpleName());
         traversalSpec.path = SCHEDULED_TASK_PROPERTY_PATH;

         objectSpec.selectSet = new PropertyCollector.SelectionSpec[] {
               traversalSpec };
         filterSpec.objectSet = new PropertyCollector.ObjectSpec[] {
               objectSpec };

         // the FilterSpec objects are set to an array.
         PropertyCollector.FilterSpec[] filterSpecs = new PropertyCollector.FilterSpec[] {
               filterSpec };

         // define maxObjects field
         PropertyCollector.RetrieveOptions retrieveOptions = new PropertyCollector.RetrieveOptions();
         retrieveOptions.maxObjects = MAX_RETRIEVED_SCHEDULED_TASKS;

         // Query and parsing failures are caught here and turned into null; the outer finally
         // still releases the client.
         try {
            // invoke the property collector calling the retrievePropertiesEx
            // method
            PropertyCollector.RetrieveResult retrieveResult = propertyCollector
                  .retrievePropertiesEx(filterSpecs, retrieveOptions);
            LOG.debug(retrieveResult);

            // No objects means no scheduled task was found under the manager.
            if (retrieveResult.objects == null) {
               // no matching Scheduled Tasks found
               return null;
            }

            // iterate over the retrieved objects and extract the needed fields.
            for (PropertyCollector.ObjectContent resultItems : retrieveResult.objects) {
               if (resultItems.propSet == null) {
                  LOG.warn("Null property set for Scheduled Task");
                  continue;
               }

               for (DynamicProperty dynamicProperty : resultItems.propSet) {
                  Object propertyValue = dynamicProperty.getVal();

                  if (propertyValue == null
                        || !(propertyValue instanceof ScheduledTaskInfo)) {
                     // should be an instance of ScheduledTaskInfo
                     LOG.warn("Wrong property value for Scheduled Task: "
                           + propertyValue);
                     continue;
                  }

                  ScheduledTaskInfo scheduledTaskInfo = (ScheduledTaskInfo) dynamicProperty
                        .getVal();

                  // Tasks whose action is not a CreateTaskAction cannot carry a task type id and
                  // are skipped.
                  if (!(scheduledTaskInfo.action instanceof CreateTaskAction)) {
                     continue;
                  }

                  CreateTaskAction action = (CreateTaskAction) (scheduledTaskInfo.action);

                  // A null scheduledTaskTypeId throws here; the catch below turns that into a null
                  // result.
                  if (!scheduledTaskTypeId.equalsIgnoreCase(action
                        .getTaskTypeId())) {
                     continue;
                  }

                  ScheduledTaskSettingsModel result = new ScheduledTaskSettingsModel();

                  // TODO: check whether we need SoapDate, SoapTime and
                  // SoapDataTime mapping converters.
                  if (scheduledTaskInfo.nextRunTime != null) {
                     // A missing run time leaves the matching field unset rather than failing.
                     result.nextRunTime = scheduledTaskInfo.nextRunTime.getTime();
                  }

                  if (scheduledTaskInfo.prevRunTime != null) {
                     result.previousRunTime = scheduledTaskInfo.prevRunTime
                           .getTime();
                  }
                  // The first match ends the search; later tasks of the same type are ignored.
                  return result;
               }
            }
         } catch (Exception e) {
            LOG.error("Error retrieving Scheduled tasks:", e);
            return null;
         }
      } finally {
         releaseVmomiClient(vmomiClient);
         long endTime = System.nanoTime();
         if (LOG.isDebugEnabled()) {
            LOG.debug("Time for extracting Scheduled Task Info: "
                  + ((endTime - startTime)
                        / NANOSECONDS_IN_MILLISECOND)
                  + " ms.");
         }
      }
      // This is reached when tasks were returned but none matched the type id.
      return null;
   }

   /**
    * A linear search of the session's servers by GUID; it returns null when none matches and
    * leaves the null handling to callers.
    */
   private ServerInfo getServerInfoByNodeId(String nodeId) {
      // TODO I would rather make a cache for that so we don't need a loop every
      // time. But how can we know when the user logs out/in?
      for (ServerInfo serverInfo : userSessionService.getUserSession().serversInfo) {
         if (serverInfo.serviceGuid.equals(nodeId)) {
            return serverInfo;
         }
      }
      return null;
   }

   /**
    * Creates a client for the server's service URL with the version10 binding. It attaches the
    * user's existing session cookie, so calls run in that session without a new login.
    */
   private Client createVmomiClient(ServerInfo serverInfo) {
      Client vcVmomiClient = null;
      // The HTTP configuration is taken from the provider here and must be released through
      // releaseVmomiClient on every path.
      HttpConfiguration httpConfig = httpConfigProvider.getHttpConfig();

      try {
         HttpClientConfiguration clientConfig = HttpClientConfiguration.Factory
               .newInstance();
         clientConfig.setHttpConfiguration(httpConfig);
         vcVmomiClient = Client.Factory.createClient(
               URI.create(serverInfo.serviceUrl),
               version10.class, clientConfig);

         ProtocolBinding binding = vcVmomiClient.getBinding();
         // The session is built from the cookie before the client is handed out, so each stub
         // created from it is already authenticated.
         binding.setSession(binding.createSession(serverInfo.sessionCookie));

         return vcVmomiClient;
      } catch (Exception e) {
         LOG.error("Error creating vmomi client:", e);
         // On failure, this call releases the possibly-null client and the HTTP configuration
         // itself, so callers that get null return without releasing again.
         releaseVmomiClient(vcVmomiClient);
         return null;
      }
   }

   /**
    * Shutdown errors are logged instead of thrown, so a failing shutdown inside a caller's finally
    * block cannot replace that caller's result or exception.
    */
   private void releaseVmomiClient(Client vmomiClient) {
      if (vmomiClient != null) {
         try {
            vmomiClient.shutdown();
         } catch (Exception e) {
            LOG.error("Error shutting down VMOMI client", e);
         }
      }

      // The HTTP configuration is released even when the client is null, pairing with the
      // getHttpConfig call in createVmomiClient.
      httpConfigProvider.releaseHttpConfig();
   }

}
