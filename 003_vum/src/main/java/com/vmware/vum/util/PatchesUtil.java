/*
 * Turns Update Manager server objects for patches and patch source URLs into the display data used
 * by the client, and builds server URL objects back from edited patch source data. Patch
 * conversion combines several helpers: a bundle type key-to-label map, a list of platform names
 * and a list of installation impacts, each joined with a localized separator. Patch source
 * conversion reduces the URL type strings to readable component and type labels, with repeated
 * labels removed. Every method is static and keeps no state between calls.
 */
package com.vmware.vum.util;

import com.vmware.vim.binding.integrity.PlatformInfo;
import com.vmware.vim.binding.integrity.SoftwareUpdateInfo;
import com.vmware.vim.binding.integrity.SoftwareUpdateURL;
import com.vmware.vim.binding.integrity.SoftwareUpdateURL.URLType;
import com.vmware.vim.binding.integrity.URLTestResult;
import com.vmware.vim.binding.integrity.VumElementDescription;
import com.vmware.vim.binding.integrity.option.OptionManager;
import com.vmware.vise.util.ArrayUtil;
import com.vmware.vise.util.StringUtil;
import com.vmware.vum.client.adapters.updatemanager.EnumDescriptionProvider;
import com.vmware.vum.model.patches.SoftwareUpdateInfoData;
import com.vmware.vum.model.settings.download.PatchSourceData;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Utility methods for patches-related operations.
 *
 */
public final class PatchesUtil {

   /**
    * This method will convert the VumElementDescription[] into Map. 
    * The basis for the conversion is that the 
    * key of the VumElementDescription should be an unique identifier for the 
    * new instances of the bundle type.
    *
    * @param vumBundleTypes VumElementDescription []
    */
   public static Map<String, String> getVumBundleTypesMap(VumElementDescription[] vumBundleTypes) {
      // Null and empty input both yield null, not an empty map, so callers must check for null
      // before lookups.
      if (ArrayUtil.isNullOrEmpty(vumBundleTypes)) {
         return null;
      }
      
      // The map is sized to the array length; if two descriptions share a key, the later label
      // replaces the earlier one.
      Map<String, String> vumBundleTypesMap = new HashMap<String, String>(vumBundleTypes.length);
      for (VumElementDescription bundleType : vumBundleTypes) {
         vumBundleTypesMap.put(bundleType.key, bundleType.label);
      }
      return vumBundleTypesMap;
   }
   
   /**
    * This method will iterate over all patch platform info's in the collection and 
    * concatenate their displayName property together with a localized separator.
    *
    * @param platfromInfos
    */
   public static String getPatchPlatformInfos(PlatformInfo[] platfromInfos) {
      // Null or empty input gives the empty string rather than null, so the result can be shown
      // directly.
      String platfromInfoStr = "";
      
      if (ArrayUtil.isNullOrEmpty(platfromInfos)) {
         return platfromInfoStr;
      }
      
      // The separator stays empty until the first non-empty name is appended, so the result never
      // starts with one. For example, names "A", "" and "B" give "A", the separator, then "B".
      String separator = "";
      for (PlatformInfo info : platfromInfos) {
         // Entries with a null or empty displayName are skipped and do not consume a separator.
         if (!StringUtil.isNullOrEmpty(info.displayName)) {
            platfromInfoStr += (separator + info.displayName);
            if (separator.equals("")) {
               separator = VumUtil.getLocalizedString(
                     "patches.platformInfoSeparator");
            }
         }
      }
      return platfromInfoStr;
   }
   
   /**
    * This method will iterate over all instalation impacts in the collection and 
    * concatenate their descriptions, which are retrieved using enumDescProvider.getInstallationImpact,
    * together with a localized separator.
    *
    * @param installationImpacts String[]
    */
   public static String getInstalationImpacts(String[] installationImpacts, 
         EnumDescriptionProvider enumDescProvider) {
      String installationImpactsStr = "";
      
      // Null or empty input gives the empty string, and the provider is never called in that case.
      if (ArrayUtil.isNullOrEmpty(installationImpacts)) {
         return installationImpactsStr;
      }
      
      // The same delayed-separator pattern as getPatchPlatformInfos applies: the separator is
      // looked up once, after the first impact is appended.
      String separator = "";
      for (String instImpact : installationImpacts) {
         if (!StringUtil.isNullOrEmpty(instImpact)) {
            // Each raw impact value is replaced by the provider's description before it is joined;
            // empty values are skipped.
            installationImpactsStr += (separator + enumDescProvider.getInstallationImpact(instImpact));
            if (separator.equals("")) {
               separator = VumUtil.getLocalizedString(
                     "patches.instalationImpactSeparator");
            }
         }
      }
      
      return installationImpactsStr;
   }
   
   /**
    * Converts SoftwareUpdateInfo object to SoftwareUpdateInfoData object.
    *
    * @param patch SoftwareUpdateInfo
    * @param vumBundleTypesMap Map
    * @param enumDescProvider EnumDescriptionProvider 
    */
   public static SoftwareUpdateInfoData buildSoftwareUpdateInfoData(SoftwareUpdateInfo patch, 
         Map<String, String> vumBundleTypesMap, EnumDescriptionProvider enumDescProvider) {
      SoftwareUpdateInfoData patchData = new SoftwareUpdateInfoData();
      patchData.key = patch.getKey();
      patchData.title = patch.getTitle();
      patchData.platformInfo = getPatchPlatformInfos(patch.getOs());
      patchData.releaseDate = patch.getReleaseDate();
      
      // The raw key is kept in bundleTypeKey, and the readable label goes into bundleType.
      String bundleTypeKey = patch.getBundleType();
      // With no map the raw key is shown as the label; with a map that lacks the key, bundleType
      // becomes null rather than the key.
      patchData.bundleType = (vumBundleTypesMap != null) ? 
            vumBundleTypesMap.get(bundleTypeKey) : bundleTypeKey;
      patchData.bundleTypeKey = bundleTypeKey;
      // Severity, host update category and installation impacts are shown as provider
      // descriptions, not raw server values.
      patchData.severity = enumDescProvider.getImpactLevel(patch.getSeverity());
      patchData.hostUpdateCategory = 
         enumDescProvider.getHostUpdateCategory(patch.getHostUpdateCategory());
      patchData.installationImpact = 
         getInstalationImpacts(patch.getInstallationImpact(), enumDescProvider);
      patchData.vendor = patch.getVendor();
      patchData.idByVendor = patch.getIdByVendor();
      patchData.targetType = patch.getTargetType();
      patchData.isRecalled = patch.getRecalled();
      
      return patchData;
   }
   
   /**
    * Build data object for update url.
    *
    * @param updateUrl SoftwareUpdateURL 
    */
   public static PatchSourceData buildPatchSourceData(
         SoftwareUpdateURL updateUrl, OptionManager optionManager) {
      PatchSourceData result = new PatchSourceData();
      result.url = updateUrl.getUrl();
      result.description = updateUrl.getDescription();
      result.isEnabled = updateUrl.isEnabled();
      result.isSystemDefined = updateUrl.isSystemDefined();
      // Component and type are both derived from the same urlTypes array, and the raw array is
      // also kept so the object can be rebuilt by buildSoftwareUpdateUrl.
      result.component = extractPatchSourceComponent(updateUrl.getUrlTypes());
      result.type = extractPatchSourceType(updateUrl.getUrlTypes());
      result.urlTypes = updateUrl.getUrlTypes();
      // The status starts as the localized validating text; getPatchSourceConnectivityStatus
      // yields the connected or not connected text after a server test.
      result.connectivityStatus = VumUtil.getLocalizedString(
            "patchSource.validating");

      return result;
   }
   
   /**
    * Build backend object for PatchSource.
    *
    * @param data PatchSourceData
    * @return The backend object to apply on the VUM server.
    */
   public static SoftwareUpdateURL buildSoftwareUpdateUrl(PatchSourceData data) {
      SoftwareUpdateURL result = new SoftwareUpdateURL();
      result.url = data.url;
      // Each null field gets a default: an empty description, not system defined, and enabled.
      result.description = (data.description != null ) ? data.description : "";
      result.systemDefined = (data.isSystemDefined != null ) ? data.isSystemDefined : false;
      // Missing types become a single Unknown entry, which the extract methods later show as the
      // localized unknown label.
      result.urlTypes = (data.urlTypes != null ) 
            ? data.urlTypes : new String[]{URLType.Unknown.toString()};
      result.enabled = (data.isEnabled != null) ? data.isEnabled : true;
      
      return result;
   }
   
   /**
    * Build SoftwareUpdateURL object that represents Intranet patch source.
    *
    * @param url Path of the patch source.
    * @param isEnabled Determines whether URL is enabled.
    */
   public static SoftwareUpdateURL buildIntranetUpdateUrl(String url, boolean isEnabled) {
      // The URL has an empty description, is not system defined and has exactly one
      // IntranetPatchSource type, which is the form isIntranetPatchSource accepts.
      return new SoftwareUpdateURL(url, "", false, 
            new String[]{ URLType.IntranetPatchSource.toString() }, isEnabled);
   }
   
   /**
    * Verifies whether the URL represents Intranet patch source.
    */
   public static boolean isIntranetPatchSource(SoftwareUpdateURL updateUrl) {
      boolean result = false;
      String[] urlTypes = updateUrl.getUrlTypes();
      // Only a URL with exactly one type matches, compared without case; a URL that lists
      // IntranetPatchSource next to other types returns false.
      if (urlTypes.length == 1 
            && URLType.IntranetPatchSource.toString().equalsIgnoreCase(urlTypes[0]) ) {
         result = true;
      }
      return result;
   }
   
   /**
    * Extracts the components that the patch source belongs to.
    *
    * @param urlTypes Array of url types. 
    * @return Easy to read description of urlTypes.
    */
   public static String extractPatchSourceComponent(String[] urlTypes) {
      String result = "";
      // Null or empty types give the empty string.
      if (ArrayUtil.isNullOrEmpty(urlTypes)) {
         return result;
      }
      // Labels, not raw types, are de-duplicated, so several host types add one ESX label. For
      // example, ESX4xHostPatches, ThirdPartyHostPatches and VMWindowsPatches give the ESX label,
      // then the VM label.
      Set<String> includedString = new HashSet<String>();
      for (String urlType : urlTypes) {
         String url = "";
         // Host patch types, including third-party ones, map to the ESX component. VM patch types
         // map to VM, appliance upgrades map to VA, and Unknown maps to the unknown label.
         if (URLType.ESX3xHostPatches.toString().equalsIgnoreCase(urlType) 
               || URLType.ESX4xHostPatches.toString().equalsIgnoreCase(urlType) 
               || URLType.ThirdPartyHostPatches.toString().equalsIgnoreCase(urlType)) {
            url = VumUtil.getLocalizedString("patchSource.component.esx");
         } else if (URLType.VMUnixPatches.toString().equalsIgnoreCase(urlType) 
               || URLType.VMWindowsPatches.toString().equalsIgnoreCase(urlType)) {
            url = VumUtil.getLocalizedString("patchSource.component.vm");
         } else if (URLType.VAUpgrades.toString().equalsIgnoreCase(urlType) 
               || URLType.ThirdPartyVAUpgrades.toString().equalsIgnoreCase(urlType)) {
            url = VumUtil.getLocalizedString("patchSource.component.va");
         } else if (URLType.Unknown.toString().equalsIgnoreCase(urlType)) {
            url = VumUtil.getLocalizedString("unknown");
         }
         if (!includedString.contains(url)) {
            includedString.add(url);
            // Labels are joined with ", " in the order each first appears in the array.
            result = StringUtil.isNullOrEmpty(result) 
                  ? url : String.format("%s, %s", result, url);
         }
      }
      return result;
   }
   
   /**
    * Extracts the type of the patch source.
    *
    * @param urlTypes Array of url types. 
    * @return Easy to read description of urlTypes.
    */
   public static String extractPatchSourceType(String[] urlTypes) {
      String result = "";
      if (ArrayUtil.isNullOrEmpty(urlTypes)) {
         return result;
      }
      // Duplicate labels are skipped here as in extractPatchSourceComponent. For example,
      // ESX3xHostPatches, VAUpgrades and ThirdPartyVAUpgrades give the vmware label, then the
      // custom label.
      Set<String> includedString = new HashSet<String>();
      for (String urlType : urlTypes) {
         String url = "";
         // This groups types by publisher rather than by component. Built-in host patches and
         // appliance upgrades are vmware, the two VM patch types become linux and windows, and the
         // third-party types become custom.
         if (URLType.ESX3xHostPatches.toString().equalsIgnoreCase(urlType) 
               || URLType.ESX4xHostPatches.toString().equalsIgnoreCase(urlType)
               || URLType.VAUpgrades.toString().equalsIgnoreCase(urlType) ) {
            url = VumUtil.getLocalizedString("patchSource.type.vmware");
         } else if (URLType.VMUnixPatches.toString().equalsIgnoreCase(urlType)) {
            url = VumUtil.getLocalizedString("patchSource.type.linux");
         } else if (URLType.VMWindowsPatches.toString().equalsIgnoreCase(urlType)) {
            url = VumUtil.getLocalizedString("patchSource.type.windows");
         } else if (URLType.ThirdPartyHostPatches.toString().equalsIgnoreCase(urlType)
               || URLType.ThirdPartyVAUpgrades.toString().equalsIgnoreCase(urlType)) {
            url = VumUtil.getLocalizedString("patchSource.type.custom");
         } else if (URLType.Unknown.toString().equalsIgnoreCase(urlType)) {
            url = VumUtil.getLocalizedString("unknown");
         }
         if (!includedString.contains(url)) {
            includedString.add(url);
            result = StringUtil.isNullOrEmpty(result) 
                  ? url : String.format("%s, %s", result, url);
         }
      }
      return result;
   }
   
   /**
    * Checks the connectivity of the update url on the server side.
    */
   public static String getPatchSourceConnectivityStatus(String updateUrl, 
         OptionManager optionManager) {
      // The remote call is timed by RemoteInvocationTimingAspect.
      URLTestResult testResult = optionManager.testUpdateDepotURL(updateUrl);
      
      // The boolean test result from the server is reduced to one of two localized strings; no
      // other detail from URLTestResult is shown.
      return testResult.isTestResult() 
            ? VumUtil.getLocalizedString("patchSource.connected") 
                  : VumUtil.getLocalizedString("patchSource.notConnected");
   }
}
