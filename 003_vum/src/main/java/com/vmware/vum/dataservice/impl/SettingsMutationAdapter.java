/*
 * Applies and tests Update Manager server settings from URI-addressed specs. Each overload
 * resolves the URI to a server GUID and gets an UpdateManagerService from the provider. It then
 * works through the service's OptionManager, UpdateManager or VcIntegrity. Results carry the URI
 * as entity. Most server-side exceptions are turned into result.error through
 * MixedUtil.getMethodFault rather than thrown, while the argument checks throw
 * IllegalArgumentException first. Download-source changes are computed as delete and add lists
 * against the URLs the server currently holds. VM rollback and cluster changes read the whole
 * ConfigSpec, change one option group and write the whole spec back.
 */
package com.vmware.vum.dataservice.impl;

import com.vmware.vim.binding.integrity.ConfigSpec;
import com.vmware.vim.binding.integrity.GuestRemediationRollbackOption;
import com.vmware.vim.binding.integrity.HostRemediationScheduleOption;
import com.vmware.vim.binding.integrity.NewUpdateConfigSpec;
import com.vmware.vim.binding.integrity.SoftwareUpdateURL;
import com.vmware.vim.binding.integrity.URLTestResult;
import com.vmware.vim.binding.integrity.UpdateManager;
import com.vmware.vim.binding.integrity.VcIntegrity;
import com.vmware.vim.binding.integrity.option.OptionManager;
import com.vmware.vim.binding.integrity.option.OptionValue;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.OperationResult;
import com.vmware.vise.core.model.ValidationResult;
import com.vmware.vise.data.common.NameValuePair;
import com.vmware.vise.data.mutation.MutationProvider;
import com.vmware.vise.util.ArrayUtil;
import com.vmware.vise.util.StringUtil;
import com.vmware.vise.util.feature.FeatureStateService;
import com.vmware.vise.util.feature.names.Feature;
import com.vmware.vise.vim.commons.MixedUtil;
import com.vmware.vum.VumRefUtil;
import com.vmware.vum.client.adapters.updatemanager.UpdateManagerService;
import com.vmware.vum.client.adapters.updatemanager.UpdateManagerServiceProvider;
import com.vmware.vum.model.notifiations.CheckNotificatonsSpec;
import com.vmware.vum.model.settings.download.DownloadPatchesSpec;
import com.vmware.vum.model.settings.download.DownloadSourcesData;
import com.vmware.vum.model.settings.download.PatchSourceConnectivitySpec;
import com.vmware.vum.model.settings.download.PatchSourceData;
import com.vmware.vum.model.settings.download.PatchSourceValidationResult;
import com.vmware.vum.model.settings.download.ProxySettingsData;
import com.vmware.vum.model.settings.esxHostCluster.EsxHostClusterSettingsData;
import com.vmware.vum.model.settings.network.NetworkSpec;
import com.vmware.vum.model.settings.schedule.DownloadScheduleSpec;
import com.vmware.vum.model.settings.schedule.NotificationScheduleSpec;
import com.vmware.vum.model.settings.vApp.VAppSettingsData;
import com.vmware.vum.model.settings.vm.VmRemediationRollbackData;
import com.vmware.vum.util.PatchesUtil;
import com.vmware.vum.util.SchedulingUtil;
import com.vmware.vum.util.VumUtil;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Update Manager implementation of {@link com.vmware.vise.data.mutation.MutationProvider}.
 * 
 * Responsible for providing settings operations/mutations:
 * 1. Updating IP address/Port of Update Manager server.
 * 2. Configuring download source settings.
 * 3. Configuring proxy settings.
 * 4. Configuring update download schedule.
 * 5. Configuring powered off VM remediation rollback.
 * 6. Configuring update manager notification check schedule.
 * 7. Configuring host cluster remediation settings
 * 8. checking vApp Smart Reboot feature option.
 * 
 */
public class SettingsMutationAdapter implements MutationProvider {
   /**
    * Target URLs passed to testInternetConnection when checking proxy settings; each entry comes
    * back as one reachable or unreachable line in the test message.
    */
   private final static String[] PROXY_TEST_URLS = new String[] {"http://www.vendor.example",
                                                                 "http://www.microsoft.com"};
   
   /**
    * Proxy string without credentials, filled as server then port, so server "srv" and port 8080
    * give "srv:8080".
    */
   private static final String PROXY_URL_DEFAULT_CREDENTIALS_FORMAT = "%s:%s";
   
   /**
    * Proxy string with credentials, filled as username, password, server, port, so "u", "p",
    * "srv", 8080 give "u:p@srv:8080".
    */
   private static final String PROXY_URL_CUSTOM_CREDENTIALS_FORMAT = "%s:%s@%s:%s";
    
   /**
    * Values placed in NameValuePair.name by the connection-test builder: pass when no URL failed,
    * fail when none succeeded, partialPass for a mix.
    */
   private static final String TEST_CONNECTION_RESULT_PASS = "pass";
   private static final String TEST_CONNECTION_RESULT_FAIL = "fail";
   private static final String TEST_CONNECTION_RESULT_PARTIAL_PASS = "partialPass";
   
   /**
    * Source of the per-server UpdateManagerService; every operation goes through it with the GUID
    * taken from the URI.
    */
   private UpdateManagerServiceProvider _updateManagerServiceProvider;
   /**
    * Consulted only in the cluster settings overload, to decide whether the load-ESX option is
    * written.
    */
   private final FeatureStateService _featureStateService;

   /**
    * Used as the proxy string when the proxy is off, and as the stored value when server, user
    * name or password is null.
    */
   private static final String EMPTY = "";
     
   /**
    * Constructs a new instance of the mutation adapter.
    *
    * @param updateManagerServiceProvider Update Manager Service Provider
    * @param featureStateService Feature State Service
    */
   public SettingsMutationAdapter(UpdateManagerServiceProvider updateManagerServiceProvider, 
      FeatureStateService featureStateService) {
      
      _updateManagerServiceProvider = updateManagerServiceProvider;
      _featureStateService = featureStateService;
   }
   
   /**
    * Writes the given address to the server's service-port registry option through the
    * OptionManager.
    */
   public OperationResult apply(URI uri, NetworkSpec change) {
      OperationResult result = new OperationResult();
      result.entity = uri;
      // A null address throws to the caller before any server contact, instead of being reported
      // in result.error.
      if (change.targetWebIpAddress == null) {
         throw new IllegalArgumentException("NetworkSpec.targetWebIpAddress is null. Target object: " + uri.toString());
      }

      try {
         // Retrieve the server guid from the uri
         String serverGuid = VumRefUtil.getServerGuid(uri);              
         UpdateManagerService updateManagerService = _updateManagerServiceProvider.getService(serverGuid);
         OptionManager optionMgr = updateManagerService.getOptionManager();      
         OptionValue opValue = new OptionValue(
                 "registry.servicePorts.VUMServer", change.targetWebIpAddress);
         OptionValue[] optionValues = new OptionValue[] {opValue};
         
         optionMgr.updateValue(optionValues);
      } catch (Exception e) {            
         result.error = MixedUtil.getMethodFault(e);
      }                
      return result;
   }

   /**
    * Starts a notification check on the server and returns its task reference in result.task; the
    * spec's contents are not read.
    */
   public OperationResult apply(URI uri, CheckNotificatonsSpec spec) 
      throws URISyntaxException, Exception {
      
      OperationResult result = new OperationResult();
      result.entity = uri;
      
      try {
         // Retrieve the server guid from the server URI
         String serverGuid = VumRefUtil.getServerGuid(uri);
         UpdateManagerService updateManagerService = _updateManagerServiceProvider.getService(serverGuid);
         UpdateManager updateManager = updateManagerService.getUpdateManager();
         // Called with a null argument; the returned task reference is what result.task carries.
         ManagedObjectReference taskRef = updateManager.checkNotifications(null);
         result.task = taskRef;

      } catch (Exception e) {            
         result.error = MixedUtil.getMethodFault(e);
      }
      
      return result;
   }

   /**
    * Starts a download of update signatures and returns the task reference; the spec is only used
    * to select this overload.
    */
   public OperationResult apply(URI uri, DownloadPatchesSpec spec) {
      OperationResult result = new OperationResult();
      result.entity = uri;
      
      try {
         // Retrieve the server guid from the server URI
         String serverGuid = VumRefUtil.getServerGuid(uri);
         UpdateManagerService updateManagerService = _updateManagerServiceProvider.getService(serverGuid);
         UpdateManager updateManager = updateManagerService.getUpdateManager();
         ManagedObjectReference taskRef = updateManager.downloadUpdateSignatures(null);
         result.task = taskRef;

      } catch (Exception e) {            
         result.error = MixedUtil.getMethodFault(e);
      }
      
      return result;
   }

   /**
    * Returns one connectivity status string per URL in spec.sourceUrls, in the same order;
    * sourceUrls must be non-null.
    */
   public ValidationResult validate(URI uri, PatchSourceConnectivitySpec spec) {
      ValidationResult result = new ValidationResult();
      result.entity = uri;
       
      UpdateManagerService umService = null;
      // A failure to resolve the server ends the call with result.error and no result array.
      try {
         String serverGuid = VumRefUtil.getServerGuid(uri);
         umService = _updateManagerServiceProvider.getService(serverGuid);
      } catch (Exception e) {
         result.error = MixedUtil.getMethodFault(e);
         return result;
      }
      
      OptionManager optionManager = umService.getOptionManager(); 
      List<String> resultList = new ArrayList<String>();
      for (int i = 0; i < spec.sourceUrls.length; i++) {  
         // A failure for one URL does not stop the loop: it records a localized "unknown" entry,
         // so the result keeps one slot per input URL.
         try {
             String connStat = PatchesUtil.getPatchSourceConnectivityStatus(spec.sourceUrls[i], optionManager);
             resultList.add(connStat);
         } catch (Exception e) {
             resultList.add(VumUtil.getLocalizedString("unknown"));
         }
      }
      
      result.result = ArrayUtil.toArray(resultList, String.class);
      
      return result;
   }
   
   
   
   /************************* Validate Download Sources *************************/
   
   /**
    * Test target Intranet source.
    */
   public ValidationResult validate(URI uri, DownloadSourcesData spec) {
      ValidationResult result = new ValidationResult();
      result.entity = uri;
      
      // if intranet source not enabled return OK:
      if (!spec.useIntranetSource) {
         PatchSourceValidationResult _spec = new PatchSourceValidationResult();
         _spec.isValid = true;   
         result.result = _spec;
         return result;
      }
      
      URLTestResult verificationResult = null;
      try {
         // Retrieve the server guid from the server URI
         String serverGuid = VumRefUtil.getServerGuid(uri);
         UpdateManagerService updateManagerService = _updateManagerServiceProvider.getService(serverGuid);
         OptionManager  optionManager = updateManagerService.getOptionManager();
         // The intranet URL is tested as an IntranetPatchSource type; the URLTestResult is then
         // turned into a PatchSourceValidationResult by the overload of buildTestResultObject that
         // takes a URLTestResult.
         verificationResult =  optionManager.testUpdateURL(
                 spec.intranetSourceUrl, SoftwareUpdateURL.URLType.IntranetPatchSource.toString());
      } catch (Exception e) {
         result.error = MixedUtil.getMethodFault(e);
         return result;
      }

      result.result =  buildTestResultObject(verificationResult);
      return result;   
   }
   
   /** Test target Patch source.
    * 
    */
   public ValidationResult validate(URI uri, PatchSourceData spec) {
      ValidationResult result = new ValidationResult();
      result.entity = uri;
      
      try {
         // Retrieve the server guid from the server URI
         String serverGuid = VumRefUtil.getServerGuid(uri);
         UpdateManagerService updateManagerService = _updateManagerServiceProvider.getService(serverGuid);
         OptionManager  optionManager = updateManagerService.getOptionManager();
         // Depot URLs are tested with testUpdateDepotURL, unlike the intranet check, which passes
         // an explicit URL type.
         URLTestResult verificationResult =  optionManager.testUpdateDepotURL(spec.url);
         result.result = buildTestResultObject(verificationResult);
      } catch (Exception e) {
         result.error = MixedUtil.getMethodFault(e);
         return result;
      }

      return result;
   }
   
   
   /********************** Apply Download Sources *************************/

   public OperationResult apply(URI uri, DownloadSourcesData spec) {
      
      OperationResult result = new OperationResult();
      result.entity = uri;
      // Turning the intranet source on needs a non-empty URL; this check throws before any server
      // call.
      if (spec.useIntranetSource && 
          StringUtil.isNullOrEmpty(spec.intranetSourceUrl)) {
         throw new IllegalArgumentException("Target Intranet URL is empty.");
      }
      
      // Deletions and additions are collected first and sent in two batches at the end, but
      // enabled-flag changes are sent as they are found, so an exception part way leaves those
      // already applied. Example: server has A, B and intranet I; spec lists A (same description,
      // enabled toggled) and C, intranet X. A is toggled at once; delete list becomes I, B and add
      // list X, C.
      try {
         // Retrieve the server guid from the server URI
         String serverGuid = VumRefUtil.getServerGuid(uri);
         UpdateManagerService updateManagerService = _updateManagerServiceProvider.getService(serverGuid);
         OptionManager  optionManager = updateManagerService.getOptionManager();
        
         // get existing urls:
         SoftwareUpdateURL[] currentUrlList = optionManager.getUpdateURLs();
         
         // iterate collection, map each url to its source
         // and get the intranet source:
         SoftwareUpdateURL currentIntranetSource = null;
         // Keyed by URL string; the intranet source is kept out of the map so the patch-source
         // comparison and the obsolete-URL pass never touch it.
         Map<String, SoftwareUpdateURL> currentUrlsMap = new HashMap<String, SoftwareUpdateURL>();
         for (SoftwareUpdateURL url : currentUrlList) {
            if (PatchesUtil.isIntranetPatchSource(url)) {
               // remember the current intranet source:
               currentIntranetSource = url;
            } else {
               currentUrlsMap.put(url.getUrl(), url);
            }
         }
         
         // operations for each url type:
         // delete,
         // set enabled,
         // add url
        
         List<String> urlToDeleteList = new ArrayList<String>(); 
         List<SoftwareUpdateURL> urlToAddList = new ArrayList<SoftwareUpdateURL>(); 
         
         // build intranet URL
         if (spec.intranetSourceUrl != null) {
            if (currentIntranetSource != null) {
               urlToDeleteList.add(currentIntranetSource.getUrl());
            }
            
            SoftwareUpdateURL updatedUrl = PatchesUtil.buildIntranetUpdateUrl(
                    spec.intranetSourceUrl, spec.useIntranetSource);
            urlToAddList.add(updatedUrl);
         }
         
         // Collects every URL the spec wants to keep, so the pass over the current list can tell
         // which ones to drop.
         Set<String> urlSet = new HashSet<String>();
         // build the url list
         for (PatchSourceData source : spec.patchSources) {
            urlSet.add(source.url); // the url set
            
            // if patch source not in the current list - add it:
            if (!currentUrlsMap.containsKey(source.url)) {
               urlToAddList.add(PatchesUtil.buildSoftwareUpdateUrl(source));
            } else {
               // if patch in the current list - verify that we need to update it:
               SoftwareUpdateURL updatedUrl = currentUrlsMap.get(source.url); 
               // A changed description cannot be edited in place here, so the source is queued for
               // deletion and re-added with the new values; since deletes run before adds, the URL
               // ends up present with the new description.
               if (!updatedUrl.getUrl().equals(source.url) ||
                   !updatedUrl.getDescription().equals(source.description)) {
                  // if url or description provided is different from the one currently saved
                  // delete the current one and add a new one:
                  urlToDeleteList.add(source.url);
                  urlToAddList.add(PatchesUtil.buildSoftwareUpdateUrl(source));
               }
               else {
                  // Unchanged URL and description but a different enabled flag is the only case
                  // handled by an in-place call rather than delete and add.
                  if (source.isEnabled != updatedUrl.isEnabled()) {
                     // update enabled parameter
                     optionManager.setURLEnabledByName(source.url, source.isEnabled );
                  }
               }
            }
         }
         
         // delete obsolete urls:
         for (SoftwareUpdateURL url : currentUrlList) {
            // The intranet source is skipped here because it was handled separately above.
            if (!PatchesUtil.isIntranetPatchSource(url)) {
               // delete if not in the target urls list: 
               if (!urlSet.contains(url.getUrl())) {
                  urlToDeleteList.add(url.getUrl());
               }
            }
         }

         // delete urls, skip if no urls:
         if (!urlToDeleteList.isEmpty()) {
            optionManager.deleteUpdateURLs(
               ArrayUtil.toArray(urlToDeleteList, String.class));
         }
         
         // add the urls, skip if no urls
         if (!urlToAddList.isEmpty()) { 
            // Runs after the deletions, which lets a URL queued in both lists be replaced rather
            // than removed.
            optionManager.setUpdateURLs(
               ArrayUtil.toArray(urlToAddList, SoftwareUpdateURL.class));
         }   
      } catch (Exception e) {
         result.error = MixedUtil.getMethodFault(e);
      }           
      return result;
   }
   
   /********************** Validate proxy settings *************************/

   public ValidationResult validate(URI uri, ProxySettingsData spec) {
      ValidationResult result = new ValidationResult();
      result.entity = uri;

      String proxyUrl = EMPTY;
      // Proxy off sends the empty string, so the test goes without a proxy; credentials are only
      // embedded when requiresAuthentication is set.
      if (!spec.useProxy) {
          proxyUrl = EMPTY;
      } else if (spec.requiresAuthentication) {
         proxyUrl = String.format(PROXY_URL_CUSTOM_CREDENTIALS_FORMAT, 
            spec.username, spec.password, spec.server, spec.port); 
      } else {
         proxyUrl = String.format(PROXY_URL_DEFAULT_CREDENTIALS_FORMAT, 
            spec.server, spec.port); 
      }
      
      // Resolved outside the try block, so a bad URI here throws to the caller instead of filling
      // result.error.
      String serverGuid = VumRefUtil.getServerGuid(uri);
      UpdateManagerService umService = null;
      VcIntegrity.InternetConnectionResult[] connResults = null;
      try {
         umService = _updateManagerServiceProvider.getService(serverGuid);
         connResults = umService.getVcIntegrity().testInternetConnection(
                 proxyUrl, PROXY_TEST_URLS);
      } catch (Exception e) {
         result.error = MixedUtil.getMethodFault(e);
         return result;
      }
      
      result.result =  buildTestResultObject(connResults);
      return result;
   }


   /********************** Apply proxy settings *************************/

   public OperationResult apply(URI uri, ProxySettingsData spec) {
      OperationResult result = new OperationResult();
      result.entity = uri;

      List<OptionValue> opValues = new ArrayList<OptionValue>(5);
      opValues.add(new OptionValue("registry.proxy.UseProxy", spec.useProxy));
      opValues.add(new OptionValue("registry.proxy.ProxyServer", 
              spec.server == null ? EMPTY : spec.server));
      opValues.add(new OptionValue("registry.proxy.ProxyUserName", 
              spec.username == null ? EMPTY : spec.username));
      // A null password stores the empty string, and a non-blank one stores the value. A blank one
      // such as "  " trims to length 0 and matches neither branch, so no password option is sent.
      if (spec.password == null) {
         opValues.add(new OptionValue("registry.proxy.ProxyPassword", EMPTY));
      }

      if (spec.password != null && spec.password.trim().length() > 0) {
         opValues.add(new OptionValue("registry.proxy.ProxyPassword", spec.password));
      }

      // The port option is only sent for a non-null positive port; null, 0 or a negative value
      // leaves it out of the update.
      if (spec.port != null && spec.port > 0) {
         opValues.add(new OptionValue("registry.proxy.ProxyPort", spec.port));
      }
      
      try {
         String serverGuid = VumRefUtil.getServerGuid(uri);
         UpdateManagerService updateManagerService =  _updateManagerServiceProvider.getService(serverGuid);
         OptionManager optionMgr = updateManagerService.getOptionManager();
         optionMgr.updateValue(
                 ArrayUtil.toArray(opValues, OptionValue.class));

      } catch (Exception e) {
         result.error = MixedUtil.getMethodFault(e);
      }
      return result;
   }
   
   /********************** Apply Schedule Settings *************************/  
   /**
    * Applies operations on the schedule settings.
    *
    * @param spec the download schedule settings
    * @return the operation result
    */
   public OperationResult apply(URI uri, DownloadScheduleSpec spec) {
      OperationResult result = new OperationResult();
      result.entity = uri;
      
      try {
         // get vc integrity.
         VcIntegrity integrity = getVcIntegrity(uri);
         // SchedulingUtil turns the download schedule spec into the NewUpdateConfigSpec the server
         // accepts.
         NewUpdateConfigSpec newUpdateConfigSpec = SchedulingUtil.buildUpdateConfig(spec); 
         
         integrity.setNewUpdateConfig(newUpdateConfigSpec);
                       
      } catch (Exception e) {
         result.error = MixedUtil.getMethodFault(e);
      }
      return result;
   }   
   
   /********************** Notification Schedule Settings *************************/  
   
   /**
    * Applies operations on the notification check schedule settings.
    *
    * @param spec the notification check schedule settings
    * @return the operation result
    */
   public OperationResult apply(URI uri, NotificationScheduleSpec spec) {
      OperationResult result = new OperationResult();
      result.entity = uri;
      
      try {
         // get vc integrity.
         VcIntegrity integrity = getVcIntegrity(uri);
    
         // The same builder is used for notification schedules, and the result goes to
         // setNewNotificationConfig instead of setNewUpdateConfig.
         NewUpdateConfigSpec newUpdateConfigSpec = SchedulingUtil.buildUpdateConfig(spec); 
        
        integrity.setNewNotificationConfig(newUpdateConfigSpec);
         
      } catch (Exception e) {
         result.error = MixedUtil.getMethodFault(e);
      }
      return result;
   }   
   
   /********************** Update Vm Remediation Rollback Settings *************************/  
   /**
    * Applies operations on the VM rollback settings.
    *
    * @param spec the VM remediation rollback settings
    * @return the operation result
    */
   public OperationResult apply(URI uri, VmRemediationRollbackData spec) {
      // Read-modify-write: the current ConfigSpec is fetched, only its guest rollback option is
      // changed, and the whole spec is written back, so other sections keep the values just read.
      OperationResult result = new OperationResult();
      result.entity = uri;
      
      try {
         // Retrieve the server guid from the server URI
         String serverGuid = VumRefUtil.getServerGuid(uri);
         UpdateManagerService updateManagerService = _updateManagerServiceProvider.getService(serverGuid);
         
         ConfigSpec configSpec = updateManagerService.getVcIntegrity().getConfig();
         
         // set the new values and update the options in the VC:
         GuestRemediationRollbackOption rollbackOpt = configSpec.getGuestRemediationRollbackOption();
         // Creating snapshots and the hours to keep them are set independently;
         // hoursToKeepSnaphots is only used when doNotDeleteSnapshots is false.
         rollbackOpt.setCreateSnapshot(spec.isCreateSnapshotsEnabled);

         // No hours limit means the snapshots are never deleted.
         if (spec.doNotDeleteSnapshots) {
            rollbackOpt.setHoursToKeepSnapshot(null);
         } else {
            rollbackOpt.setHoursToKeepSnapshot(spec.hoursToKeepSnaphots);
         }
         configSpec.setGuestRemediationRollbackOption(rollbackOpt);
         
         updateManagerService.getVcIntegrity().setConfig(configSpec);
      } catch (Exception e) {
         result.error = MixedUtil.getMethodFault(e);
      }
      return result;
   }

   
   /********************** Update Cluster Remediation Settings *************************/  
   /**
    * Applies operations on cluster settings.
    *
    * @param spec the host cluster remediation settings
    * @return OperationResult
    */
   public OperationResult apply(URI vumRef, EsxHostClusterSettingsData spec) {
      // Same read-modify-write pattern as the rollback settings, changing only the host
      // remediation schedule option inside the fetched ConfigSpec.
      OperationResult result = new OperationResult();
      result.entity = vumRef;
      
      try {
         // Retrieve the server guid from the server URI
         String serverGuid = VumRefUtil.getServerGuid(vumRef);
         UpdateManagerService updateManagerService = _updateManagerServiceProvider.getService(serverGuid);
         
         ConfigSpec configSpec = updateManagerService.getVcIntegrity().getConfig();
         
         // set the new values and update the options in the VC:
         HostRemediationScheduleOption remediationOption = configSpec.getHostRemediationScheduleOption();
         
         remediationOption.setPreRemediationPowerAction(spec.preRemediationPowerAction);
         remediationOption.setDisconnectRemovableDevices(spec.disconnectRemovableDevices);
         // The failure action is stored as its string form; a null failureAction throws here and
         // is reported through result.error.
         remediationOption.setFailureAction(spec.failureAction.toString());
         remediationOption.setRetryDelay(spec.retryDelayInSec);
         remediationOption.setNumberOfRetries(spec.numberOfRetries);
         remediationOption.setDisableDpm(spec.disableDpm);
         remediationOption.setDisableHac(spec.disableHaAdmControl);
         remediationOption.setDisableFt(spec.disableFt);
         remediationOption.setConcurrentRemediationInCluster(spec.concurrentRemediationInCluster);
         remediationOption.setEvacuateOfflineVMs(spec.evacuateOfflineVMs);
         remediationOption.setAllowStatelessRemediation(spec.allowStatelessRemediation);
        
         // When the LoadEsx feature is off, the load-ESX value read from the server is written
         // back unchanged rather than taken from the spec.
         if (_featureStateService.isEnabled(Feature.LoadEsx)) {
            remediationOption.setEnableLoadEsx(spec.enableLoadEsx);
         }

         updateManagerService.getVcIntegrity().setConfig(configSpec);
      } catch (Exception e) {
         result.error = MixedUtil.getMethodFault(e);
      }
      
      return result;
   }   
   
   /********************** Apply vApp Smart Reboot feature flag settings *************************/  
   
   /**
    * Applies vApp Setting changes.
    * 
    * @param spec the vApp settings
    * @return the operation result
    */
   public OperationResult apply(URI vumRef, VAppSettingsData spec) {
      // Stores the vApp smart reboot flag as a single server option through the OptionManager.
      OperationResult result = new OperationResult();
      result.entity = vumRef;
      try {
         String serverGuid = VumRefUtil.getServerGuid(vumRef);
         UpdateManagerService updateManagerService = _updateManagerServiceProvider.getService(serverGuid);
         OptionManager optionManager = updateManagerService.getOptionManager();
                 
         // the option that we are going to update:
         OptionValue opValue = new OptionValue(
                 "option.enableSmartReboot", spec.enableSmartReboot);
         OptionValue[] optionValues = new OptionValue[] {opValue};
         
         optionManager.updateValue(optionValues);
      } catch (Exception e) {
         result.error = MixedUtil.getMethodFault(e);
      }

      return result;
   }

   /**
    * Shared lookup for the schedule overloads: URI to server GUID to service to VcIntegrity;
    * exceptions propagate to the calling try block.
    */
   private VcIntegrity getVcIntegrity(URI uri) throws URISyntaxException, Exception {
      
      String serverGuid = VumRefUtil.getServerGuid(uri);              
      UpdateManagerService updateManagerService = _updateManagerServiceProvider.getService(serverGuid);     
      return updateManagerService.getVcIntegrity();
   }
   
   /**
    * Splits results by success and classes the whole test. An empty array has no unreachable URLs
    * and so counts as pass. Example: u1 succeeded and u2 failed gives partialPass. Its message is
    * the mixed summary, the unreachable header, "\n\tu2\n\n", the reachable header and "\n\tu1".
    */
   private static NameValuePair buildTestResultObject(VcIntegrity.InternetConnectionResult[] connectionResults) {
       List<String> reachableUrls = new ArrayList<String>();
       List<String> unReachableUrls = new ArrayList<String>();
       for (VcIntegrity.InternetConnectionResult connectionResult : connectionResults) {
           if (connectionResult.success) {
               reachableUrls.add(connectionResult.url);
           } else {
               unReachableUrls.add(connectionResult.url);
           }
       }
       
       NameValuePair testResult = new NameValuePair();

       // Localized texts are appended directly after one another, with no separator added between
       // the summary and the first header.
       StringBuffer messageBuffer = new StringBuffer();
       if (unReachableUrls.isEmpty()) {
           testResult.name = TEST_CONNECTION_RESULT_PASS;
           messageBuffer.append(VumUtil.getLocalizedString("proxy.test.message.allReachable"));
       } else {
           if (reachableUrls.isEmpty()) {
               testResult.name = TEST_CONNECTION_RESULT_FAIL;
               messageBuffer.append(VumUtil.getLocalizedString("proxy.test.message.allFailed"));
           }  else {
               testResult.name = TEST_CONNECTION_RESULT_PARTIAL_PASS;
               messageBuffer.append(VumUtil.getLocalizedString("proxy.test.message.mixed"));
           }
       }
       // Unreachable URLs are listed before reachable ones, each on its own tab-indented line, and
       // the section ends with a blank line.
       if (!unReachableUrls.isEmpty()) {
           messageBuffer.append(VumUtil.getLocalizedString("proxy.test.message.unreachableUrls"));
           for (String url : unReachableUrls) {
               messageBuffer.append("\n\t");
               messageBuffer.append(url);
           }
           messageBuffer.append("\n\n");
       }
       if (!reachableUrls.isEmpty()) {
           messageBuffer.append(VumUtil.getLocalizedString("proxy.test.message.reachableUrls"));
           for (String url : reachableUrls) {
               messageBuffer.append("\n\t");
               messageBuffer.append(url);
           }
       }

       testResult.value = messageBuffer.toString();

       return testResult;
   }
   
   /**
    * Return result object of the PatchSourceValidationResult
    * type.
    */
   private static PatchSourceValidationResult buildTestResultObject(URLTestResult urlTestResult) {
      // URL types are copied as returned, and the source type and component are both derived from
      // that same set by PatchesUtil.
      PatchSourceValidationResult spec = new PatchSourceValidationResult();
      spec.urlTypes = urlTestResult.getUrlTypes();
      spec.type = PatchesUtil.extractPatchSourceType(urlTestResult.getUrlTypes());
      spec.component = PatchesUtil.extractPatchSourceComponent(urlTestResult.getUrlTypes());
      if (urlTestResult.testResult) {
         spec.isValid = true;
      } else {
         spec.isValid = false;
         // When the test fails, the server's reason message is preferred; without a reason a
         // localized message formatted with the tested URL is used.
         spec.invalidErrorMessage = urlTestResult.reason != null ? urlTestResult.reason.getMessage() :
         VumUtil.getLocalizedString("downloadSettings.invalidRepository.noReason.format", urlTestResult.getUrl());
      }
      return spec;
   }
   
}
