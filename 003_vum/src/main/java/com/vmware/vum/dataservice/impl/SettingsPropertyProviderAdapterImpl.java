/*
 * Exposes Update Manager server settings as read-only model objects for a property-provider layer.
 * Each public getter is annotated with @type("vum:VcIntegrity"), takes a reference URI, takes the
 * server GUID from it and gets that server's UpdateManagerService from the inherited provider. It
 * then reads the VcIntegrity config or description, the OptionManager registry, or the vCenter
 * scheduled task manager. Raw values are copied into the model next to localized display strings,
 * with "--" standing for empty or not-applicable values. Private helpers repeat the service lookup
 * on every call, so no server state is cached between getters.
 */
package com.vmware.vum.dataservice.impl;

import com.vmware.vim.binding.integrity.ConfigSpec;
import com.vmware.vim.binding.integrity.GuestRemediationRollbackOption;
import com.vmware.vim.binding.integrity.HostRemediationScheduleOption;
import com.vmware.vim.binding.integrity.IntegrityDescription;
import com.vmware.vim.binding.integrity.NewUpdateConfigSpec;
import com.vmware.vim.binding.integrity.SoftwareUpdateURL;
import com.vmware.vim.binding.integrity.VcIntegrity;
import com.vmware.vim.binding.integrity.VumElementDescription;
import com.vmware.vim.binding.integrity.option.OptionManager;
import com.vmware.vim.binding.integrity.option.OptionValue;
import com.vmware.vim.binding.vim.action.CreateTaskAction;
import com.vmware.vim.binding.vim.fault.InvalidName;
import com.vmware.vim.binding.vim.scheduler.ScheduledTask;
import com.vmware.vim.binding.vim.scheduler.ScheduledTaskManager;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.scheduling.ScheduledTaskInfo;
import com.vmware.vise.data.common.NameValuePair;
import com.vmware.vise.data.query.type;
import com.vmware.vise.util.ArrayUtil;
import com.vmware.vise.util.StringUtil;
import com.vmware.vise.util.feature.FeatureStateService;
import com.vmware.vise.util.feature.names.Feature;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vum.VumRefUtil;
import com.vmware.vum.client.adapters.updatemanager.EnumDescriptionProvider;
import com.vmware.vum.client.adapters.updatemanager.UpdateManagerService;
import com.vmware.vum.client.adapters.updatemanager.UpdateManagerServiceProvider;
import com.vmware.vum.client.adapters.vc.VumVcService;
import com.vmware.vum.model.settings.download.DownloadSourcesData;
import com.vmware.vum.model.settings.download.PatchSourceData;
import com.vmware.vum.model.settings.download.ProxySettingsData;
import com.vmware.vum.model.settings.esxHostCluster.EsxHostClusterSettingsData;
import com.vmware.vum.model.settings.vApp.VAppSettingsData;
import com.vmware.vum.model.settings.vm.VmRemediationRollbackData;
import com.vmware.vum.util.PatchesUtil;
import com.vmware.vum.util.SchedulingUtil;
import com.vmware.vum.util.VumUtil;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

public class SettingsPropertyProviderAdapterImpl extends BasePropertyProviderAdapterImpl {

   /**
    * Seconds per minute, also reused as minutes per hour when the retry delay is formatted in
    * getEsxHostClusterSettings.
    */
   private static final Integer SEC_IN_MINUTE = 60;
   
   public SettingsPropertyProviderAdapterImpl(UpdateManagerServiceProvider updateManagerServiceProvider,
                                              FeatureStateService featureStateService) {
      super(updateManagerServiceProvider);
      // Read only by getEsxHostClusterSettings, where it decides whether the LoadEsx fields are
      // filled in.
      _featureStateService = featureStateService;
   }

   @type("vum:VcIntegrity")
   public EsxHostClusterSettingsData getEsxHostClusterSettings(URI vumRef) throws Exception {
      String serverGuid = VumRefUtil.getServerGuid(vumRef);
      UpdateManagerService vumService = getUpdateManagerServiceProvider().getService(serverGuid);
      EnumDescriptionProvider enumProvider = vumService.getEnumDescriptionProvider();
      ConfigSpec configSpec = vumService.getVcIntegrity().getConfig();
      HostRemediationScheduleOption remediationOption = configSpec.getHostRemediationScheduleOption();

      EsxHostClusterSettingsData settings = new EsxHostClusterSettingsData();

      // When the LoadEsx feature is disabled, enableLoadEsx and enableLoadEsxStr keep whatever
      // defaults EsxHostClusterSettingsData gives them.
      if(_featureStateService.isEnabled(Feature.LoadEsx)){
          settings.enableLoadEsx = remediationOption.enableLoadEsx == null ? false : remediationOption.enableLoadEsx.booleanValue();
          settings.enableLoadEsxStr = settings.enableLoadEsx ? 
               VumUtil.getLocalizedString("yes") : VumUtil.getLocalizedString("no");
      }
      
      IntegrityDescription description = vumService.getVcIntegrity().getDescription();
      // Every pre-remediation power action the server describes becomes a choice; the label is the
      // display name and the key is the stored value, so the UI shows text but submits the key.
      VumElementDescription[] preremediatePowerActions = description.getPreRemediationPowerAction();
      settings.allPreRemediatePowerActions = new NameValuePair[preremediatePowerActions.length];
      for(int i=0; i<preremediatePowerActions.length; i++) {
         NameValuePair preremediatePowerAction = new NameValuePair();
         preremediatePowerAction.name = preremediatePowerActions[i].label;
         preremediatePowerAction.value = preremediatePowerActions[i].key;
         settings.allPreRemediatePowerActions[i] = preremediatePowerAction;
      }

      String preremediateActionKey = remediationOption.getPreRemediationPowerAction();
      settings.preRemediationPowerAction = preremediateActionKey;
      // The stored key is kept raw for editing, while the enum provider maps it to display text
      // for read-only views.
      settings.preRemediationPowerActionStr = enumProvider.getPreRemediationPowerAction(preremediateActionKey);

      settings.disconnectRemovableDevices = remediationOption.getDisconnectRemovableDevices();
      if(settings.disconnectRemovableDevices == null) settings.disconnectRemovableDevices = false;

      // The removable-devices choice only applies when VM power state is left unchanged (key
      // compared case-insensitively to the enum constant name); for any other action the label is
      // "--", though the boolean is still reported.
      if(!HostRemediationScheduleOption.PreRemediationPowerAction.DoNotChangeVMsPowerState.name().equalsIgnoreCase(settings.preRemediationPowerAction)) {
         settings.disconnectRemovableDevicesStr = "--";
      }else {

         settings.disconnectRemovableDevicesStr = settings.disconnectRemovableDevices ?
               VumUtil.getLocalizedString("esxHostClusterSettings.removableDevices.disconnect") :
               VumUtil.getLocalizedString("esxHostClusterSettings.removableDevices.doNotDisconnect");
 
      }


      // valueOf is case-sensitive and throws IllegalArgumentException when the server string
      // matches no FailureAction constant name exactly.
      HostRemediationScheduleOption.FailureAction failureAction = HostRemediationScheduleOption.FailureAction.valueOf(remediationOption.getFailureAction());
      settings.failureAction = failureAction;

      settings.retryDelayInSec = remediationOption.getRetryDelay();
      String retryDelayStr = null;
      // Integer division drops leftover seconds and minutes; for example, 7200 s gives 120 min,
      // which is at least 60 and divisible by 60, so "2" with the plural hours key; 3600 s gives
      // the singular hours key; 5400 s gives 90 min, plural minutes; 90 s gives 1 min, singular
      // minutes.
      Integer retryDelayInMins = settings.retryDelayInSec / SEC_IN_MINUTE;
      // SEC_IN_MINUTE doubles here as minutes per hour; a whole number of hours is shown in hours,
      // and anything else (including under an hour) in minutes.
      if(retryDelayInMins >= SEC_IN_MINUTE && (retryDelayInMins % SEC_IN_MINUTE) == 0) {
         Integer retryDelayInHours = retryDelayInMins / SEC_IN_MINUTE;
         /**
          * Pluralization is done by picking different labels.
          */
         String retryDelayFormatKey = retryDelayInHours == 1 ? "esxHostClusterSettings.removableDevices.failureAction.retryDelayInHours.singular" :
               "esxHostClusterSettings.removableDevices.failureAction.retryDelayInHours.plural";

         retryDelayStr = VumUtil.getLocalizedString(retryDelayFormatKey, retryDelayInHours.toString());
      }else {
         String retryDelayFormatKey = retryDelayInMins == 1 ? "esxHostClusterSettings.removableDevices.failureAction.retryDelayInMinutes.singular" :
               "esxHostClusterSettings.removableDevices.failureAction.retryDelayInMinutes.plural";

         retryDelayStr = VumUtil.getLocalizedString(retryDelayFormatKey, retryDelayInMins.toString());
      }
      settings.retryDelayStr = retryDelayStr;

      settings.numberOfRetries = remediationOption.getNumberOfRetries();
      // The retry count is shown as a plain number with no localized wording.
      settings.numberOfRetriesStr = settings.numberOfRetries.toString();

      // Any failure action other than Retry gets the do-not-retry label.
      if(failureAction.equals(HostRemediationScheduleOption.FailureAction.Retry)) {
         settings.failureActionStr = VumUtil.getLocalizedString("esxHostClusterSettings.removableDevices.failureAction.retry");
      }else {
         settings.failureActionStr = VumUtil.getLocalizedString("esxHostClusterSettings.removableDevices.failureAction.doNotRetry");
      }

      // DPM, HA admission control and FT share the same clusterFeatures.disable yes/no keys,
      // because each flag means "disable this feature during remediation".
      settings.disableDpm = remediationOption.getDisableDpm();
      if (settings.disableDpm == null) settings.disableDpm = false;
      settings.disableDpmStr = settings.disableDpm ?
            VumUtil.getLocalizedString("esxHostClusterSettings.clusterFeatures.disable.yes") :
            VumUtil.getLocalizedString("esxHostClusterSettings.clusterFeatures.disable.no");

      settings.disableHaAdmControl = remediationOption.getDisableHac();
      if (settings.disableHaAdmControl == null) settings.disableHaAdmControl = false;
      settings.disableHaAdmControlStr = settings.disableHaAdmControl ?
            VumUtil.getLocalizedString("esxHostClusterSettings.clusterFeatures.disable.yes") :
            VumUtil.getLocalizedString("esxHostClusterSettings.clusterFeatures.disable.no");

      settings.disableFt = remediationOption.getDisableFt();
      if (settings.disableFt == null) settings.disableFt = false;
      settings.disableFtStr = settings.disableFt ?
            VumUtil.getLocalizedString("esxHostClusterSettings.clusterFeatures.disable.yes") :
            VumUtil.getLocalizedString("esxHostClusterSettings.clusterFeatures.disable.no");
      
      // The remaining flags use their own yes/no keys but follow the same null-to-false rule.
      settings.concurrentRemediationInCluster = remediationOption.getConcurrentRemediationInCluster();
      if (settings.concurrentRemediationInCluster == null) settings.concurrentRemediationInCluster = false;
      settings.concurrentRemediationInClusterStr = settings.concurrentRemediationInCluster ?
            VumUtil.getLocalizedString("esxHostClusterSettings.concurrentRemediationInCluster.yes") :
            VumUtil.getLocalizedString("esxHostClusterSettings.concurrentRemediationInCluster.no");

      settings.evacuateOfflineVMs = remediationOption.getEvacuateOfflineVMs();
      if (settings.evacuateOfflineVMs == null) settings.evacuateOfflineVMs = false;
      settings.evacuateOfflineVMsStr = settings.evacuateOfflineVMs ?
            VumUtil.getLocalizedString("esxHostClusterSettings.evacuateOfflineVMs.yes") :
            VumUtil.getLocalizedString("esxHostClusterSettings.evacuateOfflineVMs.no"); 

      settings.allowStatelessRemediation = remediationOption.getAllowStatelessRemediation();
      if (settings.allowStatelessRemediation == null) settings.allowStatelessRemediation = false;
      settings.allowStatelessRemediationStr = settings.allowStatelessRemediation ?
            VumUtil.getLocalizedString("esxHostClusterSettings.allowStatelessRemediation.yes") :
            VumUtil.getLocalizedString("esxHostClusterSettings.allowStatelessRemediation.no");
      
      return settings;
   }

   /**
    * Reads the SOAP port from the option registry; an absent or empty value comes back as "--".
    */
   @type("vum:VcIntegrity")
   public String getVumServerSoapPort(URI vumRef) throws InvalidName, URISyntaxException,
   Exception {
      return getOptionValueString(vumRef, "registry.servicePorts.SoapPort");
   }
   
   /**
    * Reads the web port option; same "--" rule as the SOAP port.
    */
   @type("vum:VcIntegrity")
   public String getVumServerWebPort(URI vumRef) throws InvalidName, URISyntaxException,
   Exception {
      return getOptionValueString(vumRef, "registry.servicePorts.WebPort");
   }
   
   /**
    * The address comes from the registry key registry.servicePorts.VUMServer, with the same "--"
    * rule.
    */
   @type("vum:VcIntegrity")
   public String getVumServerWebIp(URI vumRef) throws InvalidName, URISyntaxException,
   Exception {
      return getOptionValueString(vumRef, "registry.servicePorts.VUMServer");
   }

   @type("vum:VcIntegrity")
   public String[] getIpAddresses(URI vumRef) throws URISyntaxException,
   Exception {
      VcIntegrity vumService = getVcIntegrity(vumRef);

      String[] ipAddresses = null;
      // The server's answer is returned as-is, with no conversion or empty-array handling.
      ipAddresses = vumService.retrieveHostIPAddresses();

      return ipAddresses;
   }

   /**
    * Splits the server's update URLs into the intranet source and the list of other patch sources,
    * and picks the matching download-method label.
    */
   @type("vum:VcIntegrity")
   public DownloadSourcesData getDownloadSourcesSettings(URI vumRef)
       throws URISyntaxException, Exception {
       
      OptionManager optionManager = getOptionManager(vumRef);
      SoftwareUpdateURL[] updateUrls = optionManager.getUpdateURLs();
      // Callers get null, not an empty DownloadSourcesData, when the server reports no update
      // URLs.
      if(updateUrls == null) return null;    

      DownloadSourcesData result = new DownloadSourcesData();
      result.useIntranetSource = false;
      List<PatchSourceData> patchSourcesList = new ArrayList<PatchSourceData>();
      for (int i = 0; i < updateUrls.length; i++) {          
         // Intranet entries never go into patchSources; if there are several, the URL of the last
         // one is kept, and useIntranetSource becomes true if any of them is enabled.
         if(PatchesUtil.isIntranetPatchSource(updateUrls[i])) {
            if(updateUrls[i].isEnabled()) {
               result.useIntranetSource = true;
            }
            result.intranetSourceUrl = updateUrls[i].getUrl();
         } else{
            // Every non-intranet source is converted by PatchesUtil, which is also given the
            // option manager.
            patchSourcesList.add(PatchesUtil.buildPatchSourceData(updateUrls[i], optionManager));
         }
      }
      
      result.patchSources = ArrayUtil.toArray(patchSourcesList, PatchSourceData.class);
      
      // The label depends only on useIntranetSource, so a disabled intranet entry still leaves the
      // internet label shown.
      result.downloadMethodLabel = result.useIntranetSource ? 
            VumUtil.getLocalizedString("downloadSettings.useIntranetConnection") :
            VumUtil.getLocalizedString("downloadSettings.useInternetConnection");

      return result;
   }

   /**
    * Keys queried in one call by getProxySettings; they must match the strings compared there,
    * though the comparison ignores case.
    */
   private final static String[] PROXY_SETTINGS_PROPS = new String[] {
      "registry.proxy.UseProxy",
      "registry.proxy.ProxyServer",
      "registry.proxy.ProxyPort",
      "registry.proxy.ProxyUserName"
   };

   @type("vum:VcIntegrity")
   public ProxySettingsData getProxySettings(URI vumRef) throws URISyntaxException, Exception {
      ProxySettingsData result = new ProxySettingsData();
      // One round trip fetches all four options; a key the server does not return leaves its field
      // and label at the model's defaults.
      OptionValue[] opValues = getOptionManager(vumRef).queryView(PROXY_SETTINGS_PROPS);

      for(OptionValue opValue : opValues) {
         if("registry.proxy.UseProxy".equalsIgnoreCase(opValue.key)) {
            result.useProxy = (Boolean)opValue.value;
            result.useProxyLabel = result.useProxy ?
                  VumUtil.getLocalizedString("yes") : VumUtil.getLocalizedString("no");
         } else if("registry.proxy.ProxyServer".equalsIgnoreCase(opValue.key)) {
            // The server and user name are converted with toString, and the label falls back to
            // "--" when the text is null or empty.
            result.server = opValue.value.toString();
            result.serverLabel = StringUtil.isNullOrEmpty(result.server) ? "--" : result.server;
         } else if("registry.proxy.ProxyPort".equalsIgnoreCase(opValue.key)) {
            result.port = (Integer)opValue.value;
            // A null port and port 0 both display as "--".
            result.portLabel = (result.port == null || result.port == 0) ? "--" : result.port.toString();
         } else if("registry.proxy.ProxyUserName".equalsIgnoreCase(opValue.key)) {
            result.username = opValue.value.toString();
            result.usernameLabel = StringUtil.isNullOrEmpty(result.username) ? "--" : result.username;
         }
      }

      /*
       * The password is not queried here, so authentication is derived
       * from the username:
       * 
       * If username specified - authentication is required
       * If empty username - authentication is NOT required
       */
      result.requiresAuthentication = !StringUtil.isNullOrEmpty(result.username);
      // For example, user name "admin" gives requiresAuthentication true with the "yes" label; an
      // empty user name gives false and "no".
      result.requiresAuthenticationLabel = result.requiresAuthentication ?
            VumUtil.getLocalizedString("yes") : VumUtil.getLocalizedString("no");

      return result;
   }

   /**
    * Shown as the retention period when the server sets none, so the edit form starts from a valid
    * hour count.
    */
   private static final Integer MIN_HOURS_TO_KEEP_SNAPSHOTS = new Integer(1);

   /**
    * Copies the VM rollback snapshot policy into the model and adds a yes/no label for snapshot
    * creation and a policy label built by getSnapshotsPolicyLabel.
    */
   @type("vum:VcIntegrity")
   public VmRemediationRollbackData getVmRemediationRollbackSettings(URI vumRef)
       throws URISyntaxException, Exception {
		
      VcIntegrity vcIntegrity = getVcIntegrity(vumRef);
      ConfigSpec configSpec = vcIntegrity.getConfig();
      GuestRemediationRollbackOption rollbackSettings = configSpec.getGuestRemediationRollbackOption();

      VmRemediationRollbackData result = new VmRemediationRollbackData();
      result.isCreateSnapshotsEnabled = rollbackSettings.isCreateSnapshot();
      result.isCreateSnapshotsEnabledLabel = rollbackSettings.isCreateSnapshot() ?
            VumUtil.getLocalizedString("yes") : VumUtil.getLocalizedString("no");
      Integer hoursToKeepSnapshots = rollbackSettings.getHoursToKeepSnapshot();
      // A null hour count from the server means snapshots are kept indefinitely:
      // doNotDeleteSnapshots becomes true and the hours field holds the one-hour minimum.
      if(hoursToKeepSnapshots != null) {
         result.hoursToKeepSnaphots = hoursToKeepSnapshots;
         result.doNotDeleteSnapshots = false;
      }else {
         result.hoursToKeepSnaphots = MIN_HOURS_TO_KEEP_SNAPSHOTS;
         result.doNotDeleteSnapshots = true;
      }
      result.snapshotsPolicyLabel = getSnapshotsPolicyLabel(rollbackSettings);
      return result;
   }
   
   @type("vum:VcIntegrity")
   public VAppSettingsData getVAppSettings(URI vumRef) throws Exception {
      VAppSettingsData result = new VAppSettingsData();
      // The option value is cast straight to Boolean; getOptionValue returns null when the option
      // is missing, which leaves enableSmartReboot null.
      result.enableSmartReboot = (Boolean) getOptionValue(vumRef, "option.enableSmartReboot");
      
      return result;
   }

   /**
    * Resolves the service from the GUID in the reference on each call; every public getter that
    * needs VcIntegrity goes through here.
    */
   private VcIntegrity getVcIntegrity(URI objectRef) throws URISyntaxException, Exception
   {
      UpdateManagerService vumService = getUpdateManagerServiceProvider().getService(VumRefUtil.getServerGuid(objectRef));
      return vumService.getVcIntegrity();
   }
   
   /**
    * Same service lookup as getVcIntegrity, but returns the option manager that backs the
    * registry-based getters.
    */
   private OptionManager getOptionManager(URI objectRef) throws URISyntaxException, Exception
   {
      UpdateManagerService vumService = getUpdateManagerServiceProvider().getService(VumRefUtil.getServerGuid(objectRef));
      return vumService.getOptionManager();
   }
   
   /**
    * Turns a raw option value into display text, giving "--" for a missing value or one whose text
    * is null or empty.
    */
   private String getOptionValueString(URI vumRef, String optionName) throws Exception {
      Object optionValue = getOptionValue(vumRef, optionName);
      if(optionValue == null) return "--";
      String optionValueString = optionValue.toString();
      if(StringUtil.isNullOrEmpty(optionValueString)) return "--";
      return optionValueString;
   }
   
   /**
    * Queries a single key and returns the first value's raw object, or null when the server
    * returns a null or empty array.
    */
   private Object getOptionValue(URI vumRef, String optionName) throws Exception {
	  OptionManager optionManager = getOptionManager(vumRef);
      OptionValue[] opValues = optionManager.queryView(new String[] {optionName});
      if(ArrayUtil.isNullOrEmpty(opValues)) return null;
      return opValues[0].value;
   }
   
   /**
    * Returns the scheduled task info for the update download task.
    */
   @type("vum:VcIntegrity")
   public ScheduledTaskInfo getDownloadScheduleSettings(URI vumRef) throws URISyntaxException, Exception {
      // Combines the server's download config with the matching vCenter scheduled task; that task
      // may be null when none matches, and SchedulingUtil receives it as it is.
      VcIntegrity vcIntegrity = getVcIntegrity(vumRef);
      NewUpdateConfigSpec updateConfig = vcIntegrity.getNewUpdateConfig();
      ScheduledTaskInfo scheduledTaskInfo = null;
      com.vmware.vim.binding.vim.scheduler.ScheduledTaskInfo tempScheduleInfo = getScheduledTaskById(SCHEDULE_PATCH_TASK_TYPE_ID, vumRef);
      scheduledTaskInfo = SchedulingUtil.buildScheduledTaskInfo(updateConfig, tempScheduleInfo);
      return scheduledTaskInfo;
   }
   
   /**
    * Returns the scheduled task info for the notification check task.
    */
   @type("vum:VcIntegrity")
   public ScheduledTaskInfo getNotificationScheduleSettings(URI vumRef) throws URISyntaxException, Exception {
       // Same pattern as the download schedule, but with the notification config and the
       // notification-check task type id.
       VcIntegrity vcIntegrity = getVcIntegrity(vumRef);
       NewUpdateConfigSpec notificationConfig = vcIntegrity.getNewNotificationConfig();
       ScheduledTaskInfo scheduledTaskInfo = null;
       com.vmware.vim.binding.vim.scheduler.ScheduledTaskInfo tempScheduleInfo = getScheduledTaskById(SCHEDULE_NOTIFICATION_TASK_TYPE_ID, vumRef);
       scheduledTaskInfo = SchedulingUtil.buildScheduledTaskInfo(notificationConfig, tempScheduleInfo);
       return scheduledTaskInfo;
    }
   
  /**
   * This method looks into all scheduled tasks and finds the one whose create-task action
   * has the given task type id. If there are two or more such tasks, only the first one is returned.
   * 
   * @param taskTypeId - the task type id of a scheduled task.
   * @param vumRef - a reference to the VcIntegrity managed object.
   * @return the scheduled task information, or null if none matches.
   * @throws URISyntaxException
   * @throws Exception
   */
   private com.vmware.vim.binding.vim.scheduler.ScheduledTaskInfo getScheduledTaskById(String taskTypeId, URI vumRef) throws URISyntaxException, Exception {
      // The task comes from vCenter's scheduled task manager, reached through the Update Manager
      // service's vCenter connection, not from VcIntegrity itself.
      UpdateManagerService vumService = getUpdateManagerServiceProvider().getService(VumRefUtil.getServerGuid(vumRef));
      VumVcService vumVcService = vumService.getVcService();
      ScheduledTaskManager taskManager = vumVcService.getScheduledTaskManager();
      ManagedObjectReference[] taskRefs = taskManager.getScheduledTask();

      if (taskRefs == null) return null;
  
      for (ManagedObjectReference taskRef : taskRefs) {
         // Each task's info is fetched one at a time until a match is found, so the cost grows
         // with the number of scheduled tasks on the vCenter server.
         ScheduledTask task = ManagedObjectUtil.getManagedObject(taskRef);
         com.vmware.vim.binding.vim.scheduler.ScheduledTaskInfo taskInfo = task.getInfo();
  
         // Tasks with any other kind of action are skipped.
         if(taskInfo.action instanceof CreateTaskAction){
            CreateTaskAction createTaskAction = (CreateTaskAction)taskInfo.action;
            // The task type id is compared ignoring case.
            if(createTaskAction.getTaskTypeId().equalsIgnoreCase(taskTypeId)){  
               return taskInfo;
            }
         }
      }      
      return null;
   }
   
   /**
    * For example, snapshots off gives "--"; on with null hours gives keep-forever; 1 hour gives
    * the singular text; 24 hours gives the plural text filled with "24".
    */
   private static String getSnapshotsPolicyLabel(GuestRemediationRollbackOption rollbackOptions) {
      if(!rollbackOptions.isCreateSnapshot()) {
          return "--";
      }
      if(rollbackOptions.getHoursToKeepSnapshot() == null) {
         return VumUtil.getLocalizedString("vmRollbackSettings.snapshots.keepForever");
      }
      if(rollbackOptions.getHoursToKeepSnapshot().intValue() == 1) {
         return VumUtil.getLocalizedString("vmRollbackSettings.snapshots.keepByTime.singular");
      }
      return VumUtil.getLocalizedString("vmRollbackSettings.snapshots.keepByTime.plural", String.valueOf(rollbackOptions.getHoursToKeepSnapshot()));
   }

   /**
    * Task type ids that getScheduledTaskById matches against each scheduled task's
    * CreateTaskAction.
    */
   private static final String SCHEDULE_PATCH_TASK_TYPE_ID = "com.vmware.vcIntegrity.SigUpdateTask";
   private static final String SCHEDULE_NOTIFICATION_TASK_TYPE_ID = "com.vmware.vcIntegrity.CheckNotificationTask";

   /**
    * Set once in the constructor and only used to check the LoadEsx feature.
    */
   private final FeatureStateService _featureStateService;
   
}
