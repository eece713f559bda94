/*
 * Reads and writes Update Manager settings for a node or context object: host remediation options,
 * VM rollback snapshots, the scheduled patch-download and notification-check tasks, the server IP
 * option, proxy options and a proxy connection test. Each public method first resolves a
 * VumService through vumServiceProvider, either from a node id or from a ManagedObjectReference
 * built by objectReferenceHelper. Settings then flow either through the VcIntegrity config objects
 * (fetch, change some fields, write the whole object back) or through OptionManager key/value
 * pairs. getProxySettingsModel is shared by the proxy read path and by setProxySettings, which
 * compares against it so it sends only the changed keys. Writes report an OperationResult, while
 * InvalidName from the option manager becomes either an UpdateManagerException or a failed result,
 * depending on the method.
 */
package com.vmware.vum.client.api;

import com.vmware.vim.binding.integrity.ConfigSpec;
import com.vmware.vim.binding.integrity.GuestRemediationRollbackOption;
import com.vmware.vim.binding.integrity.HostRemediationScheduleOption;
import com.vmware.vim.binding.integrity.NewUpdateConfigSpec;
import com.vmware.vim.binding.integrity.VcIntegrity;
import com.vmware.vim.binding.integrity.VumElementDescription;
import com.vmware.vim.binding.integrity.option.OptionManager;
import com.vmware.vim.binding.integrity.option.OptionValue;
import com.vmware.vim.binding.vim.fault.InvalidName;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.query.ObjectReferenceService;
import com.vmware.vum.client.KeyValuePair;
import com.vmware.vum.client.OperationResult;
import com.vmware.vum.client.VumCapability;
import com.vmware.vum.client.VumVcService;
import com.vmware.vum.client.capability.VumCapabilityProvider;
import com.vmware.vum.client.exceptions.UpdateManagerException;
import com.vmware.vum.client.remoting.VumService;
import com.vmware.vum.client.remoting.VumServiceProvider;
import com.vmware.vum.client.settings.SettingsService;
import com.vmware.vum.client.settings.dto.IpSettingsModel;
import com.vmware.vum.client.settings.dto.NetworkSettingsModel;
import com.vmware.vum.client.settings.dto.NetworkSettingsSpec;
import com.vmware.vum.client.settings.dto.ProxySettingsConnectionResultModel;
import com.vmware.vum.client.settings.dto.ProxySettingsModel;
import com.vmware.vum.client.settings.dto.ProxySettingsSpec;
import com.vmware.vum.client.settings.dto.RemediationSettingsModel;
import com.vmware.vum.client.settings.dto.RemediationSettingsSpec;
import com.vmware.vum.client.settings.dto.ScheduledTaskSettingsModel;
import com.vmware.vum.client.settings.dto.ScheduledTaskSettingsSpec;
import com.vmware.vum.client.settings.dto.VmRemediationRollbackSettingsModel;
import com.vmware.vum.client.settings.dto.VmRemediationRollbackSettingsSpec;
import com.vmware.vum.client.util.ObjectReferenceHelper;
import com.vmware.vum.client.util.TaskSchedulerFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Holds no mutable state of its own: the four collaborators are set once in the constructor and
 * used by every call, so one instance can serve many requests.
 */
public class SettingsServiceImpl implements SettingsService {

   private static final Log      LOG                                       =
                                                                              LogFactory.getLog(SettingsServiceImpl.class);

   /**
    * Serves as the read default for null string options and as the value written in place of a
    * null server, username or password.
    */
   private static final String   EMPTY                                     = "";

   /**
    * Placeholder sent to the client in place of the stored proxy password; see
    * getProxySettingsModel, setProxySettings and validateProxySettings.
    */
   private static final String   DUMMY_PASSWORD                            = "DUMMY_PASSWORD";

   /**
    * Task id passed to vumVcService.getAdditionalScheduledTaskInfo to fetch the previous and next
    * run times of the patch-download task.
    */
   private static final String   SCHEDULE_PATCH_DOWNLOAD_TASK_ID           =
                                                                              "com.vmware.vcIntegrity.SigUpdateTask";

   /**
    * Task id used the same way as the one above, but for the notification-check task read by
    * getRecallNotificationsSettings.
    */
   private static final String   SCHEDULE_CHECK_NOTIFICATION_TASK_ID       =
                                                                              "com.vmware.vcIntegrity.CheckNotificationTask";

   /**
    * Divisor that turns the stored retry delay in seconds into whole minutes in
    * buildSettingsModel; integer division drops the remainder.
    */
   private static final int      SEC_IN_MINUTE                             = 60;

   // Network Settings options
   private static final String   SERVICE_PORT_SOAP_KEY                     =
                                                                              "registry.servicePorts.SoapPort";

   /**
    * Queried by getNetworkSettings only; setNetworkSettings never writes the port keys.
    */
   private static final String   SERVICE_PORT_WEB_KEY                      =
                                                                              "registry.servicePorts.WebPort";

   /**
    * The single key that setNetworkSettings writes; getNetworkSettings reads it into serverWebIp.
    */
   private static final String   SERVICE_PORT_WEB_IP_KEY                   =
                                                                              "registry.servicePorts.VUMServer";

   /**
    * Hours shown in the rollback model when the server stores no retention time, paired there with
    * doNotDeleteSnapshots set to true.
    */
   private static final Integer  MIN_HOURS_TO_KEEP_SNAPSHOTS               = 1;

   // Proxy Settings options
   private static final String   PROXY_USE_PROXY_KEY                      =
                                                                              "registry.proxy.UseProxy";

   /**
    * Read into the proxy model and written only when the incoming server differs from the stored
    * one.
    */
   private static final String   PROXY_SERVER_KEY                          =
                                                                              "registry.proxy.ProxyServer";

   /**
    * Stored as an integer: getIntOptionValue casts it to Integer on read.
    */
   private static final String   PROXY_PORT_KEY                            =
                                                                              "registry.proxy.ProxyPort";

   private static final String   PROXY_USERNAME_KEY                        =
                                                                              "registry.proxy.ProxyUserName";

   /**
    * Written by setProxySettings and read by validateProxySettings, but left out of the query in
    * getProxySettingsModel, so the stored password never enters a model.
    */
   private static final String   PROXY_PASSWORD_KEY                        =
                                                                              "registry.proxy.ProxyPassword";

   /**
    * Proxy URL without credentials, built from server and port; for example, server "p" and port
    * 8080 give "p:8080".
    */
   private static final String   PROXY_URL_DEFAULT_CREDENTIALS_FORMAT      = "%s:%s";

   /**
    * Proxy URL with credentials, built from username, password, server and port; for example, "u",
    * "x", "p" and 8080 give "u:x@p:8080".
    */
   private static final String   PROXY_URL_CUSTOM_CREDENTIALS_FORMAT       =
                                                                              "%s:%s@%s:%s";

   /**
    * Targets handed to testInternetConnection; each result is later sorted into the reachable or
    * unreachable list by its success flag.
    */
   private static final String[] PROXY_TEST_URLS                           = {
           "http://www.vmware.com",
         "http://www.microsoft.com"                                       };

   /**
    * Resolves the VumService for a node id or a ManagedObjectReference; every settings call starts
    * here.
    */
   private final VumServiceProvider    vumServiceProvider;

   /**
    * Supplies the VumCapability, looked up by server GUID or node id; buildSettingsModel uses it
    * to decide whether the quick-boot flag is read.
    */
   private final VumCapabilityProvider vumCapabilityProvider;

   /**
    * Turns context object ids and URIs into ManagedObjectReference values, whose server GUID then
    * selects the service, the capability or the support check.
    */
   private final ObjectReferenceHelper objectReferenceHelper;

   /**
    * Source of the previous and next run times of the scheduled tasks, which the VcIntegrity
    * config objects do not carry.
    */
   private final VumVcService          vumVcService;

   /**
    * Stores three collaborators as given and wraps the ObjectReferenceService in a new
    * ObjectReferenceHelper.
    */
   public SettingsServiceImpl(final VumServiceProvider vumServiceProvider,
                                 final VumCapabilityProvider vumCapabilityProvider,
                                 final ObjectReferenceService objectReferenceService,
                               final VumVcService vumVcService) {

      this.vumServiceProvider = vumServiceProvider;
      this.vumCapabilityProvider = vumCapabilityProvider;
     objectReferenceHelper = new ObjectReferenceHelper(objectReferenceService);
      this.vumVcService = vumVcService;
   }

   /**
    * Resolves one reference from the context object id and uses it twice: the reference itself
    * selects the service, and its server GUID selects the capability. The result is then built by
    * the same buildSettingsModel as the node-id variant.
    */
   @Override
   public RemediationSettingsModel getRemediationSettings(final String contextObjectId)
         throws UpdateManagerException {
      // Populate the returned data object with data retrieved from Update
      // Manager
      final ManagedObjectReference ref =
                                       objectReferenceHelper.getReference(contextObjectId);
      VumService vumService = vumServiceProvider.getService(ref);
      final ConfigSpec configSpec =
                                          vumService.getVcIntegrity().getConfig();
      VumCapability capability =
                                vumCapabilityProvider.getCapability(ref.getServerGuid());

      return buildSettingsModel(configSpec, vumService, capability);
   }

   /**
    * Works as read-modify-write: the current ConfigSpec is fetched, only the eight host options
    * carried by the spec are changed, and the whole ConfigSpec is written back. Options the spec
    * lacks (DPM, HA admission control, FT, cluster concurrency) keep their stored values. The
    * result reports success whenever the method returns normally.
    */
   public OperationResult updateHostRemediationSettings(final String nodeId,
                                                        final RemediationSettingsSpec spec)
         throws UpdateManagerException {
      VumService vumService = vumServiceProvider.getService(nodeId);
      final ConfigSpec configSpec =
                                          vumService.getVcIntegrity().getConfig();
      final HostRemediationScheduleOption remediationOption =
                                                                  configSpec.getHostRemediationScheduleOption();
      remediationOption.setPreRemediationPowerAction(spec.preRemediationPowerAction);
      // buildSettingsModel reads this string back with FailureAction.valueOf, which accepts only
      // an exact constant name, so this string must be one for later reads to succeed.
      remediationOption.setFailureAction(spec.failureAction.toString());
      // Kept in seconds; the read path derives retryDelayMinutes from it.
      remediationOption.setRetryDelay(spec.retryDelayInSec);
      remediationOption.setNumberOfRetries(spec.numberOfRetries);
      remediationOption.setEvacuateOfflineVMs(spec.evacuateOfflineVMs);
      remediationOption.setAllowStatelessRemediation(spec.allowStatelessRemediation);
      // The quick-boot choice is stored as enableLoadEsx, the same field buildSettingsModel reads
      // into allowQuickBoot when the capability supports it.
      remediationOption.setEnableLoadEsx(spec.allowQuickBoot);
      remediationOption.setDisconnectRemovableDevices(spec.disconnectRemovableDevices);

      // Save the updated config
      vumService.getVcIntegrity().setConfig(configSpec);
      final OperationResult result = new OperationResult();
      result.setSuccess(true);
      return result;
   }

   /**
    * Same model as getRemediationSettings, except that the node id is passed directly to both the
    * service provider and the capability provider.
    */
   public RemediationSettingsModel getRemediationSettingsByNodeId(final String nodeId)
         throws UpdateManagerException {
      // Populate the returned data object with data retrieved from Update
      // Manager
      VumService vumService = vumServiceProvider.getService(nodeId);
      final ConfigSpec configSpec =
                                          vumService.getVcIntegrity().getConfig();
      VumCapability capability =
                                vumCapabilityProvider.getCapability(nodeId);

      return buildSettingsModel(configSpec, vumService, capability);
   }

   /**
    * Copies the enabled flag, email list, name and description from the new-update config, then
    * lets TaskSchedulerFactory fill the schedule fields from the same spec. Run times come from
    * vumVcService, because the config object does not hold them.
    */
   public ScheduledTaskSettingsSpec getPatchDownloadsSettings(final String nodeId)
         throws UpdateManagerException {

      VumService vumService = vumServiceProvider.getService(nodeId);
      final VcIntegrity vcIntegrity = vumService.getVcIntegrity();
      final NewUpdateConfigSpec spec = vcIntegrity.getNewUpdateConfig();
      final ScheduledTaskSettingsSpec result =
                                                new ScheduledTaskSettingsSpec();

      result.enabled = spec.enabled;
      result.sendEmailTo = spec.emailNotificationList;
      result.taskName = spec.name;
      result.taskDescription = spec.description;
      TaskSchedulerFactory.populateSchedulerValuesFromSpec(spec, result);

      ScheduledTaskSettingsModel additionalInfo =
                                                  vumVcService.getAdditionalScheduledTaskInfo(SCHEDULE_PATCH_DOWNLOAD_TASK_ID,
                                                                                              nodeId);
      // With no additional info, previousRunTime and nextRunTime keep the defaults of a new
      // ScheduledTaskSettingsSpec.
      if (additionalInfo != null) {
         result.previousRunTime = additionalInfo.previousRunTime;
         result.nextRunTime = additionalInfo.nextRunTime;
      }
      return result;
   }

   /**
    * Mirrors getPatchDownloadsSettings, but reads the new-notification config and the run times of
    * the notification-check task.
    */
   public ScheduledTaskSettingsSpec getRecallNotificationsSettings(final String nodeId)
         throws UpdateManagerException {

      VumService vumService = vumServiceProvider.getService(nodeId);
      final VcIntegrity vcIntegrity = vumService.getVcIntegrity();
      final NewUpdateConfigSpec spec = vcIntegrity.getNewNotificationConfig();
      final ScheduledTaskSettingsSpec result =
                                                new ScheduledTaskSettingsSpec();

      result.enabled = spec.enabled;
      result.sendEmailTo = spec.emailNotificationList;
      result.taskName = spec.name;
      result.taskDescription = spec.description;
      TaskSchedulerFactory.populateSchedulerValuesFromSpec(spec, result);

      ScheduledTaskSettingsModel additionalInfo =
                                                  vumVcService.getAdditionalScheduledTaskInfo(SCHEDULE_CHECK_NOTIFICATION_TASK_ID,
                                                                                              nodeId);
      if (additionalInfo != null) {
         result.previousRunTime = additionalInfo.previousRunTime;
         result.nextRunTime = additionalInfo.nextRunTime;
      }
      return result;
   }

   /**
    * Fetches the current new-update config so that fields not set here survive, overwrites the
    * four plain fields, and rebuilds the scheduler from the spec with extractVumScheduler, the
    * counterpart of the populate call in the getter. The whole object is then written back.
    */
   public OperationResult setPatchDownloadsSettings(final String nodeId,
                                                    final ScheduledTaskSettingsSpec spec)
         throws UpdateManagerException {
      final OperationResult result = new OperationResult();
      VumService vumService = vumServiceProvider.getService(nodeId);
      final VcIntegrity vcIntegrity = vumService.getVcIntegrity();
      final NewUpdateConfigSpec configSpec =
                                                vcIntegrity.getNewUpdateConfig();
      configSpec.enabled = spec.enabled;
      configSpec.emailNotificationList = spec.sendEmailTo;
      configSpec.name = spec.taskName;
      configSpec.description = spec.taskDescription;
      configSpec.newUpdateScheduler =
                                    TaskSchedulerFactory.extractVumScheduler(spec);
      vcIntegrity.setNewUpdateConfig(configSpec);
      result.setSuccess(true);
      return result;
   }

   /**
    * Same read-modify-write as setPatchDownloadsSettings, applied to the new-notification config.
    */
   public OperationResult setRecallNotificationsSettings(final String nodeId,
                                                         final ScheduledTaskSettingsSpec spec)
         throws UpdateManagerException {
      final OperationResult result = new OperationResult();
      VumService vumService = vumServiceProvider.getService(nodeId);
      final VcIntegrity vcIntegrity = vumService.getVcIntegrity();
      final NewUpdateConfigSpec configSpec =
                                                vcIntegrity.getNewNotificationConfig();
      configSpec.enabled = spec.enabled;
      configSpec.emailNotificationList = spec.sendEmailTo;
      configSpec.name = spec.taskName;
      configSpec.description = spec.taskDescription;
      configSpec.newUpdateScheduler =
                                    TaskSchedulerFactory.extractVumScheduler(spec);
      vcIntegrity.setNewNotificationConfig(configSpec);
      result.setSuccess(true);
      return result;
   }

   /**
    * Fetches the three network keys in one queryView call and copies each returned value into the
    * model by key; keys outside the three are ignored. An InvalidName from the query becomes an
    * UpdateManagerException that carries the node id.
    */
   public NetworkSettingsModel getNetworkSettings(final String nodeId)
         throws UpdateManagerException {

      VumService vumService = vumServiceProvider.getService(nodeId);
      final OptionManager optionManager = vumService.getOptionManager();
      final NetworkSettingsModel networkSettings =
                                                   new NetworkSettingsModel();

      try {
         final OptionValue[] options =
                                     optionManager.queryView(new String[] {SERVICE_PORT_SOAP_KEY,
                                                             SERVICE_PORT_WEB_KEY,
                                                           SERVICE_PORT_WEB_IP_KEY});
         // When nothing comes back, the model is returned with every field at its default instead
         // of failing.
         if ((options == null) || (options.length == 0)) {
            return networkSettings;
         }

         for (final OptionValue option : options) {
            switch (option.key) {
            case SERVICE_PORT_SOAP_KEY:
               networkSettings.serverSoapPort =
                                              getStringOptionValue(option.value);
               break;
            case SERVICE_PORT_WEB_KEY:
               networkSettings.serverWebPort =
                                             getStringOptionValue(option.value);
               break;
            case SERVICE_PORT_WEB_IP_KEY:
               networkSettings.serverWebIp = getStringOptionValue(option.value);
               break;
            default:
               break;
            }
         }

         return networkSettings;
      } catch (final InvalidName ex) {
         throw new UpdateManagerException("Failed to query the options " +
                                          " for node entity with id: " + nodeId, ex);
      }
   }

   /**
    * Writes only the server IP option through the OptionManager; the port fields of the spec are
    * not written. An InvalidName is logged and reported as a failed result carrying its localized
    * message, rather than thrown.
    */
   public OperationResult setNetworkSettings(final String nodeId,
                                             final NetworkSettingsSpec spec)
         throws UpdateManagerException {
      final OperationResult result = new OperationResult();
      final List<OptionValue> opValues = new ArrayList<>();
      opValues.add(new OptionValue(SERVICE_PORT_WEB_IP_KEY, spec.serverWebIp));

      try {
         VumService vumService = vumServiceProvider.getService(nodeId);
         final OptionManager optionManager = vumService.getOptionManager();
         // The server IP address is set through the OptionManager
         optionManager.updateValue(new OptionValue[] {new OptionValue(SERVICE_PORT_WEB_IP_KEY,
                                                   spec.serverWebIp)});
         result.setSuccess(true);
      } catch (final InvalidName ex) {
         LOG.error("Failed to update the server IP address option for node entity with id: " +
                     nodeId, ex);
         result.setSuccess(false);
         result.setErrorMessage(ex.getLocalizedMessage());
      }

      return result;
   }

   /**
    * Returns the host IP addresses that VcIntegrity reports, unchanged, wrapped in a new model.
    */
   public IpSettingsModel getIpSettings(final String nodeId)
         throws UpdateManagerException {

      VumService vumService = vumServiceProvider.getService(nodeId);
      final VcIntegrity vcIntegrity = vumService.getVcIntegrity();

      final IpSettingsModel ipSettingsModel = new IpSettingsModel();
      ipSettingsModel.ipAddresses = vcIntegrity.retrieveHostIPAddresses();

      return ipSettingsModel;
   }

   /**
    * Resolves the node's OptionManager and delegates to getProxySettingsModel, which
    * setProxySettings also uses as its baseline.
    */
   public ProxySettingsModel getProxySettings(final String nodeId)
         throws UpdateManagerException {

      VumService vumService = vumServiceProvider.getService(nodeId);
      final OptionManager optionManager = vumService.getOptionManager();

      return getProxySettingsModel(optionManager);
   }

   /**
    * Queries four proxy keys in one call, leaving out the password key, and maps null option
    * values to "", false or 0 through the typed getters. If the query returns nothing, the model
    * comes back with its defaults and without the derived fields set below.
    */
   private ProxySettingsModel getProxySettingsModel(final OptionManager optionManager)
         throws UpdateManagerException {
      final ProxySettingsModel proxySettings = new ProxySettingsModel();

      try {
         final OptionValue[] options =
                                     optionManager.queryView(new String[] {PROXY_USE_PROXY_KEY,
                                                             PROXY_SERVER_KEY,
                                                             PROXY_PORT_KEY,
                                                           PROXY_USERNAME_KEY});
         if ((options == null) || (options.length == 0)) {
            return proxySettings;
         }

         for (final OptionValue option : options) {
            switch (option.key) {
            case PROXY_USE_PROXY_KEY:
               proxySettings.useProxy = getBooleanOptionValue(option.value);
               break;
            case PROXY_SERVER_KEY:
               proxySettings.server = getStringOptionValue(option.value);
               break;
            case PROXY_PORT_KEY:
               proxySettings.port = getIntOptionValue(option.value);
               break;
            case PROXY_USERNAME_KEY:
               proxySettings.username = getStringOptionValue(option.value);
               break;
            default:
               break;
            }
         }

         // Derived rather than stored: true only for a username that is non-empty after trimming,
         // so a username of only spaces trims to "" and yields false.
         proxySettings.requiresAuthentication =
                                                proxySettings.username != null
                                                      && !EMPTY.equals(proxySettings.username.trim());
         // The stored password is never sent to the client; the model carries this placeholder, and
         // setProxySettings writes the password only when the incoming value differs from it, so
         // an untouched password field leaves the stored one as it is.
         proxySettings.password = DUMMY_PASSWORD;

         return proxySettings;
      } catch (final InvalidName ex) {
         throw new UpdateManagerException("Failed to query the proxy settings options: ",
                                          ex);
      }
   }

   /**
    * Loads the stored proxy settings, compares them with the spec and collects only the options
    * that differ, then sends them together in one updateValue call. When useProxy is false, only
    * the flag can change, and the stored server, port, username and password are left as they are.
    */
   public OperationResult setProxySettings(final String nodeId,
                                           final ProxySettingsSpec spec)
         throws UpdateManagerException {
      final OperationResult result = new OperationResult();

      VumService vumService = vumServiceProvider.getService(nodeId);
      final OptionManager optionManager = vumService.getOptionManager();
      final ProxySettingsModel currentProxySettings =
                                                      getProxySettingsModel(optionManager);
      final List<OptionValue> opValues = new ArrayList<>();
      // For example, a stored flag of true and a spec flag of false write only the use-proxy key
      // and skip every other comparison below.
      if (spec.useProxy != currentProxySettings.useProxy) {
         opValues.add(new OptionValue(PROXY_USE_PROXY_KEY, spec.useProxy));
      }

      if (spec.useProxy) {
         // A null server is written as "", the same value the read path reports for a missing
         // server.
         if (!currentProxySettings.server.equals(spec.server)) {
            opValues.add(new OptionValue(PROXY_SERVER_KEY,
                                         spec.server == null ? EMPTY
                                                            : spec.server));
         }
         // The port is written only when it differs and is positive, so a spec port of 0 or below
         // keeps the stored port.
         if (!currentProxySettings.port.equals(spec.port)
               && (spec.port > 0)) {
            opValues.add(new OptionValue(PROXY_PORT_KEY, spec.port));
         }
         if (!currentProxySettings.username.equals(spec.username)) {
            opValues.add(new OptionValue(PROXY_USERNAME_KEY,
                                         spec.username == null ? EMPTY
                                                              : spec.username));
         }
         // Any value other than the placeholder is written, including an empty one; a null
         // password is stored as "".
         if (!DUMMY_PASSWORD.equals(spec.password)) {
            opValues.add(new OptionValue(PROXY_PASSWORD_KEY,
                                         spec.password == null ? EMPTY
                                                              : spec.password));
         }
      }

      try {
         // With nothing changed, no update call is made and the result still reports success.
         if (!opValues.isEmpty()) {
            optionManager.updateValue(opValues.toArray(new OptionValue[opValues.size()]));
         }

         result.setSuccess(true);
      } catch (final InvalidName ex) {
         LOG.error("Failed to update the proxy options for node entity with id: " +
                     nodeId, ex);
         result.setSuccess(false);
         result.setErrorMessage(ex.getLocalizedMessage());
      }

      return result;
   }

   /**
    * Returns "" for null and toString() for anything else, so numbers and flags come back as text.
    */
   private static String getStringOptionValue(final Object optionValue) {
      return (optionValue == null) ? EMPTY : optionValue.toString();
   }

   /**
    * Returns false for null; any other value must be a Boolean, because the cast throws
    * ClassCastException otherwise.
    */
   private static boolean getBooleanOptionValue(final Object optionValue) {
      return (optionValue == null) ? false : (Boolean) optionValue;
   }

   /**
    * Returns 0 for null; any other value must be an Integer, for the same reason as the Boolean
    * getter.
    */
   private static int getIntOptionValue(final Object optionValue) {
      return (optionValue == null) ? 0 : (Integer) optionValue;
   }

   /**
    * Resolves the service from a context object URI through objectReferenceHelper, then shares the
    * mapping below with the node-id variant.
    */
   public VmRemediationRollbackSettingsModel getVmRemediationRollbackSettings(final String contextObjectUri)
           throws UpdateManagerException {
      final ManagedObjectReference contextObject = objectReferenceHelper.getReference(contextObjectUri);
      VumService vumService = vumServiceProvider.getService(contextObject);
      return getVmRemediationRollbackSettings(vumService);
   }

   /**
    * Resolves the service directly from the node id and uses the same mapping as the URI variant.
    */
   public VmRemediationRollbackSettingsModel getVmRemediationRollbackSettingsByNodeId(final String nodeId)
           throws UpdateManagerException {
      VumService vumService = vumServiceProvider.getService(nodeId);
      return getVmRemediationRollbackSettings(vumService);
   }

   /**
    * A null retention time means snapshots are never deleted: the model then shows
    * MIN_HOURS_TO_KEEP_SNAPSHOTS with doNotDeleteSnapshots set to true. A stored value such as 24
    * gives 24 hours with doNotDeleteSnapshots false.
    */
   private static VmRemediationRollbackSettingsModel getVmRemediationRollbackSettings(VumService vumService) {
      final ConfigSpec configSpec =
              vumService.getVcIntegrity().getConfig();
      final GuestRemediationRollbackOption rollbackSettings =
              configSpec.getGuestRemediationRollbackOption();
      VmRemediationRollbackSettingsModel model = new VmRemediationRollbackSettingsModel();

      model.isCreateSnapshotsEnabled = rollbackSettings.isCreateSnapshot();
      final Integer hoursToKeepSnapshots =
              rollbackSettings.getHoursToKeepSnapshot();
      if (hoursToKeepSnapshots != null) {
         model.hoursToKeepSnapshots = hoursToKeepSnapshots;
         model.doNotDeleteSnapshots = false;
      } else {
         model.hoursToKeepSnapshots = MIN_HOURS_TO_KEEP_SNAPSHOTS;
         model.doNotDeleteSnapshots = true;
      }

      return model;
   }

   /**
    * Reverses the mapping of the getter: doNotDeleteSnapshots set to true stores a null retention
    * and discards hoursToKeepSnapshots, while false stores the given hours, for example 48. The
    * full ConfigSpec is written back, so the host remediation options in it are kept.
    */
   public OperationResult setVmRemediationRollbackSettings(final String nodeId,
                                                           final VmRemediationRollbackSettingsSpec spec)
         throws UpdateManagerException {
      OperationResult result = new OperationResult();
      VumService vumService = vumServiceProvider.getService(nodeId);
      VcIntegrity vcIntegrity = vumService.getVcIntegrity();
      final ConfigSpec configSpec = vcIntegrity.getConfig();
      final GuestRemediationRollbackOption rollbackOption =
        configSpec.getGuestRemediationRollbackOption();

      rollbackOption.createSnapshot = spec.isCreateSnapshotsEnabled;
      rollbackOption.hoursToKeepSnapshot = spec.doNotDeleteSnapshots ? null :
              spec.hoursToKeepSnapshots;

      configSpec.guestRemediationRollbackOption = rollbackOption;
      vcIntegrity.setConfig(configSpec);

      result.setSuccess(true);

      return result;
   }

   /**
    * Decides support by the server GUID of the reference built from the URI.
    */
   public boolean isUpdateSupported(final String contextObjectUri) {
      final ManagedObjectReference mor =
                                       objectReferenceHelper.getReference(contextObjectUri);
      return vumServiceProvider.isUpdateManagerSupported(mor.getServerGuid());
   }

   /**
    * Looks the capability up by the server GUID of the reference built from the URI.
    */
   public VumCapability getUpdateManagerCapabilityByContextObject(final String contextObjectUri) {
      final ManagedObjectReference mor =
                                       objectReferenceHelper.getReference(contextObjectUri);
      return vumCapabilityProvider.getCapability(mor.getServerGuid());
   }

   public VumCapability getUpdateManagerCapabilityByServerGuid(final String serverGuid) {
      return vumCapabilityProvider.getCapability(serverGuid);
   }

   /**
    * Returns the shared immutable empty list whatever nodeId is, so callers must not add to the
    * result.
    */
   public List<String> getSupportedEsxiVersions(final String nodeId) throws UpdateManagerException {
      return Collections.emptyList();
   }

   /**
    * Turns an optional flag into a primitive-backed value, with null read as false.
    */
   private static Boolean parseBoolean(final Boolean value) {
      return value == null ? false : value.booleanValue();
   }

   /**
    * Maps the host remediation options of a ConfigSpec to the client model, with null flags read
    * as false through parseBoolean. The power-action choices come from the VcIntegrity description
    * rather than from the config. The quick-boot flag is read only when the capability allows it;
    * otherwise it keeps the model's default.
    */
   private RemediationSettingsModel buildSettingsModel(final ConfigSpec configSpec,
                                                       final VumService vumService,
                                        final VumCapability capability) {

      final RemediationSettingsModel result = new RemediationSettingsModel();

      final HostRemediationScheduleOption remediationOptions =
                                           configSpec.getHostRemediationScheduleOption();
      if (capability.quickBootRemediationOptionSupported) {
         result.allowQuickBoot =
                               parseBoolean(remediationOptions.getEnableLoadEsx());
      }
      // valueOf accepts only an exact constant name: an unknown stored string throws
      // IllegalArgumentException, and a null one throws NullPointerException.
      HostRemediationScheduleOption.FailureAction failureAction =
                                                                HostRemediationScheduleOption.FailureAction.valueOf(remediationOptions.getFailureAction());

      // Each description entry becomes a KeyValuePair of label and key, giving the choices that
      // preRemediationPowerAction selects from.
      VumElementDescription[] powerActions = vumService.getVcIntegrity().getDescription().getPreRemediationPowerAction();

      for (int i = 0; i < powerActions.length; i++) {
         result.allPreRemediatePowerActions.add(new KeyValuePair(powerActions[i].label, powerActions[i].key));
      }

      result.preRemediationPowerAction = configSpec.getHostRemediationScheduleOption().preRemediationPowerAction;
      result.disconnectRemovableDevices =
                                        parseBoolean(remediationOptions.getDisconnectRemovableDevices());

      result.failureAction = failureAction.name();
      result.retryDelayInSec = remediationOptions.getRetryDelay();
      // Integer division drops the remainder: a delay of 150 seconds shows as 2 minutes, while
      // retryDelayInSec keeps the exact 150.
      result.retryDelayMinutes = result.retryDelayInSec / SEC_IN_MINUTE;
      result.numberOfRetries = remediationOptions.getNumberOfRetries();
      result.disableDpm = parseBoolean(remediationOptions.getDisableDpm());
      result.disableHaAdmControl =
                                 parseBoolean(remediationOptions.getDisableHac());

      result.disableFt = parseBoolean(remediationOptions.getDisableFt());
      result.concurrentRemediationInCluster =
                                            parseBoolean(remediationOptions.getConcurrentRemediationInCluster());
      // A missing maximum is shown as 0.
      result.maxHostsForParallelRemediationInCluster =
                                                     remediationOptions.getMaxHostsForParallelRemediationInCluster() == null ? 0
                                                                                                                            : remediationOptions.getMaxHostsForParallelRemediationInCluster();
      result.evacuateOfflineVMs =
                                parseBoolean(remediationOptions.getEvacuateOfflineVMs());
      result.allowStatelessRemediation =
                                       parseBoolean(remediationOptions.getAllowStatelessRemediation());

      return result;
   }

   /**
    * Builds a proxy URL from the spec, or "" when no proxy is used, asks the server to reach each
    * entry of PROXY_TEST_URLS through it, and splits the results into reachable and unreachable
    * lists. requiresAuthentication is taken from the spec as given, not derived from the username.
    */
   public ProxySettingsConnectionResultModel validateProxySettings(final String nodeId,
                                                                   final ProxySettingsSpec spec)
         throws UpdateManagerException {
      VumService vumService = vumServiceProvider.getService(nodeId);

      String proxyUrl = EMPTY;
      if (spec.useProxy) {
         if (spec.requiresAuthentication) {
            // An untouched password field carries the placeholder, so the stored password is
            // tested instead.
            final String password = DUMMY_PASSWORD.equals(spec.password)
                  ? getStringOptionValue(vumService.getOptionManager()
                        .queryView(new String[] {PROXY_PASSWORD_KEY})[0].value)
                  : spec.password;
            // With credentials, the URL is built as user, password, server and port, for example
            // "u:x@p:8080".
            proxyUrl =
                     String.format(PROXY_URL_CUSTOM_CREDENTIALS_FORMAT,
                                   spec.username, password,
                                 spec.server, spec.port);
         } else {
            proxyUrl =
                     String.format(PROXY_URL_DEFAULT_CREDENTIALS_FORMAT,
                                   spec.server, spec.port);
         }
      }

      // The test runs even when proxyUrl is "", which is the value passed when the spec does not
      // use a proxy.
      VcIntegrity vcIntegrity = vumService.getVcIntegrity();
      VcIntegrity.InternetConnectionResult[] connectionResults =
                                                   vcIntegrity.testInternetConnection(proxyUrl,
                                                                                    PROXY_TEST_URLS);

      return getProxySettingsConnectionResult(connectionResults);
   }

   /**
    * This method splits the internet connection test results in 2 groups:
    *
    * - reachable URLs - urls that are accessible
    * - unReachable URLs - urls whose connection test did not succeed
    */
   private static ProxySettingsConnectionResultModel getProxySettingsConnectionResult(final VcIntegrity.InternetConnectionResult[] connectionResults) {
      final List<String> reachableUrls = new ArrayList<>();
      final List<String> unReachableUrls = new ArrayList<>();
      // Null or empty results produce a model with two empty arrays rather than nulls; within each
      // list, URLs keep the order in which the results arrived.
      if ((connectionResults != null) && (connectionResults.length > 0)) {
         for (final VcIntegrity.InternetConnectionResult connectionResult : connectionResults) {
            if (connectionResult.success) {
               reachableUrls.add(connectionResult.url);
            } else {
               unReachableUrls.add(connectionResult.url);
            }
         }
      }

      // The lists are copied into fresh arrays, so the returned model shares no list with this
      // method.
      final ProxySettingsConnectionResultModel connectionResultModel =
                                                                       new ProxySettingsConnectionResultModel();
      connectionResultModel.reachableUrls =
                                          reachableUrls.toArray(new String[reachableUrls.size()]);
      connectionResultModel.unReachableUrls =
                                            unReachableUrls.toArray(new String[unReachableUrls.size()]);

      return connectionResultModel;
   }
}
