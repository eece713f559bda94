package com.vmware.vum.client.api;

import com.vmware.vim.binding.integrity.SoftwareUpdateURL;
import com.vmware.vim.binding.integrity.URLTestResult;
import com.vmware.vum.client.settings.PatchSourceConnectivityStatus;
import com.vmware.vum.client.settings.dto.DownloadSourceItemModel;
import com.vmware.vum.client.settings.dto.DownloadSourceValidationResultModel;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Maps server URL type names to display categories: a component ("host", "vm", "va") and a source
 * type ("vmware", "linux", "windows", "custom"). Names are matched case-insensitively against the
 * URLType constants.
 */
public class PatchDownloadSourcesBuilder {
   public static final String HOST_COMPONENT_TYPE = "host";
   public static final String VM_COMPONENT_TYPE = "vm";
   public static final String VA_COMPONENT_TYPE = "va";
   public static final String UNKNOWN_COMPONENT_TYPE = "unknown";

   public static final String VMWARE_SOURCE_TYPE = "vmware";
   public static final String LINUX_SOURCE_TYPE = "linux";
   public static final String WINDOWS_SOURCE_TYPE = "windows";
   public static final String CUSTOM_SOURCE_TYPE = "custom";
   public static final String UNKNOWN_SOURCE_TYPE = "unknown";

   /**
    * Extracts the patch source properties and converts them into a
    * DownloadSourceItemModel.
    *
    * @param updateUrl - An instance of SoftwareUpdateURL type that encompasses
    *                    all the properties of a patch download source.
    *
    * @return DownloadSourceItemModel - A model holding the patch source
    *       properties, its components and types.
    */
   public DownloadSourceItemModel build(final SoftwareUpdateURL updateUrl)
   {
      final DownloadSourceItemModel patchSourceItem = new DownloadSourceItemModel();

      patchSourceItem.url = updateUrl.url;
      patchSourceItem.description = updateUrl.description;
      patchSourceItem.isEnabled = updateUrl.enabled;
      patchSourceItem.isSystemDefined = updateUrl.systemDefined;
      // No connectivity test is run here; every built item starts as VALIDATING until a test
      // result is applied.
      patchSourceItem.connectivityStatus =
            PatchSourceConnectivityStatus.VALIDATING.toString();
      // Use the UrlTypes to determine the associated components and types
      patchSourceItem.components = extractPatchSourceComponents(updateUrl.urlTypes);
      patchSourceItem.types = extractPatchSourceTypes(updateUrl.urlTypes);

      patchSourceItem.urlTypes = updateUrl.urlTypes;

      return patchSourceItem;
   }

   /**
    * Builds a {@link SoftwareUpdateURL} instance out of all the params that
    * are specified.
    *
    * @param url - instance of String representing the software URL
    * @param description - string instance representing the description about 
    *                      the software URL; empty if null
    * @param urlTypes - string array representing each of the url types
    *               supported by the software download site; Unknown if null
    * @param isEnabled - boolean type specifying if the download site is
    *                    enabled or disabled; enabled if null
    */
   public SoftwareUpdateURL buildSoftwareUpdateUrl(final String url,
         final String description,
         final String[] urlTypes,
         final Boolean isEnabled)
   {
      final SoftwareUpdateURL result = new SoftwareUpdateURL();

      result.url = url;
      // Sources built here are never system defined. Missing values default to an empty
      // description, a single Unknown URL type and enabled.
      result.description = (description != null) ? description : "";
      result.systemDefined =  false;
      result.urlTypes =  (urlTypes != null)? urlTypes :
            new String[]{ SoftwareUpdateURL.URLType.Unknown.toString() };
      result.enabled = (isEnabled != null)? isEnabled: true;

      return result;
   }

   /**
    * Builds the intranet patch source object for the supplied URL. The other
    * params are set internally here.
    *
    * @param url - instance of String representing the software URL
    * @param isEnabled - boolean type specifying if the download site is
    *                    enabled or disabled; enabled if null
    * @return <code>SoftwareUpdateURL</code> instance with all the necessary
    *       params set with default values to use for creating an Intranet type
    *       patch download source.
    */
   public SoftwareUpdateURL buildIntranetUpdateUrl(final String url,
         final Boolean isEnabled) {
      final SoftwareUpdateURL result = new SoftwareUpdateURL();

      result.url = url;
      // Intranet url gets default values for these parameters
      result.description = "";
      result.systemDefined =  false;

      // Intranet url has just one url type set
      result.urlTypes =  new String[] { SoftwareUpdateURL.URLType.IntranetPatchSource.toString() };
      result.enabled = (isEnabled != null)? isEnabled: true;

      return result;
   }

   /**
    * Gives the summary result of a url accessibility test obtained from the server.
    *
    * @param urlTestResult - instance of {@link URLTestResult} containing
    *       information about the result of a url test. 
    *
    * @return <code>DownloadSourceValidationResultModel</code> that encapsulates
    *       the result of the test run for a software download url.
    */
   public DownloadSourceValidationResultModel buildSourceValidationResult(final URLTestResult urlTestResult) {
      final DownloadSourceValidationResultModel resultModel =
            new DownloadSourceValidationResultModel();

      // The returned model keeps its default field values; no types, components or message are
      // filled.
      if (urlTestResult == null) {
         // Return the empty result model if the URL test result is null.
         return resultModel;
      }

      // Populate the result model now
      resultModel.urlTypes = urlTestResult.getUrlTypes();
      resultModel.types = extractPatchSourceTypes(urlTestResult.getUrlTypes());
      resultModel.components = extractPatchSourceComponents(urlTestResult.getUrlTypes());

      resultModel.isValid = urlTestResult.testResult;
      // A message is set only for a failed test that carries a fault. A passing result never gets
      // one, even if a reason is present.
      if (!resultModel.isValid &&
          urlTestResult.reason != null) {
         // For invalid scenarios, extract the error message from the fault.
         resultModel.invalidErrorMessage = urlTestResult.reason.getMessage();
      }

      return resultModel;
   }

   /*
    * Gives an array of strings each of which represents one of the patch source
    * components extracted from the set of URL types specified.
    */
   private static String[] extractPatchSourceComponents(final String urlTypes[]) {
      // Null and empty input both give an empty array, never null, so callers can iterate without
      // checks.
      if (urlTypes == null || urlTypes.length == 0) {
         return new String[]{};
      }

      // A HashSet gives no defined order, so the component order may differ from the input order.
      // Example: VMWindowsPatches, VMUnixPatches, ESX4xHostPatches gives "vm" and "host" in any
      // order.
      final Set<String> components = new HashSet<String>();

      String componentType = null;
      for (final String urlType : urlTypes) {
         // Reset component type variable
         componentType = null;

         // Third-party host patches count as the host component here but as the custom source type
         // below. Null or unlisted entries add nothing.
         if (SoftwareUpdateURL.URLType.ESX3xHostPatches.toString().
               equalsIgnoreCase(urlType) ||
             SoftwareUpdateURL.URLType.ESX4xHostPatches.toString().
               equalsIgnoreCase(urlType) ||
             SoftwareUpdateURL.URLType.ThirdPartyHostPatches.toString().
               equalsIgnoreCase(urlType)) {
            componentType = HOST_COMPONENT_TYPE;
         }
         else if (SoftwareUpdateURL.URLType.VMUnixPatches.toString().
                  equalsIgnoreCase(urlType) ||
                  SoftwareUpdateURL.URLType.VMWindowsPatches.toString().
                  equalsIgnoreCase(urlType)) {
            componentType = VM_COMPONENT_TYPE;
         }
         else if (SoftwareUpdateURL.URLType.VAUpgrades.toString().
                  equalsIgnoreCase(urlType) ||
                  SoftwareUpdateURL.URLType.ThirdPartyVAUpgrades.toString().
                  equalsIgnoreCase(urlType)) {
            componentType = VA_COMPONENT_TYPE;
         }
         else if (SoftwareUpdateURL.URLType.Unknown.toString().
                  equalsIgnoreCase(urlType)) {
            componentType = UNKNOWN_COMPONENT_TYPE;
         }

         // Add the component type.
         if (componentType != null && !components.contains(componentType)) {
            components.add(componentType);
         }
      }

      return components.toArray(new String[components.size()]);
   }

   /*
    * Gives an array of strings each of which represents one of the patch source
    * types extracted from the set of URL types specified.
    */
   private static String[] extractPatchSourceTypes(final String urlTypes[]) {
      if (urlTypes == null || urlTypes.length == 0) {
         return new String[]{};
      }

      // Insertion order is kept, so types follow the first occurrence of each. Example:
      // VMWindowsPatches, ESX4xHostPatches, VAUpgrades gives "windows", "vmware"; the second
      // vmware match is dropped.
      final Set<String> sourceTypes = new LinkedHashSet<String>();

      String urlSourceType = null;
      for (final String urlType : urlTypes) {
         // Reset source type variable
         urlSourceType = null;

         // VAUpgrades is a vmware source, while ThirdPartyVAUpgrades falls under custom, although
         // both map to the va component.
         if (SoftwareUpdateURL.URLType.ESX3xHostPatches.toString().
             equalsIgnoreCase(urlType) ||
             SoftwareUpdateURL.URLType.ESX4xHostPatches.toString().
               equalsIgnoreCase(urlType) ||
             SoftwareUpdateURL.URLType.VAUpgrades.toString().
               equalsIgnoreCase(urlType)) {
            urlSourceType = VMWARE_SOURCE_TYPE;
         }
         else if (SoftwareUpdateURL.URLType.VMUnixPatches.toString().
                  equalsIgnoreCase(urlType)) {
            urlSourceType = LINUX_SOURCE_TYPE;
         }
         else if (SoftwareUpdateURL.URLType.VMWindowsPatches.toString().
                  equalsIgnoreCase(urlType)) {
            urlSourceType = WINDOWS_SOURCE_TYPE;
         }
         else if (SoftwareUpdateURL.URLType.ThirdPartyHostPatches.toString().
                  equalsIgnoreCase(urlType) ||
                  SoftwareUpdateURL.URLType.ThirdPartyVAUpgrades.toString().
                  equalsIgnoreCase(urlType)) {
            urlSourceType = CUSTOM_SOURCE_TYPE;
         }
         else if (SoftwareUpdateURL.URLType.Unknown.toString().
                  equalsIgnoreCase(urlType)) {
             urlSourceType = UNKNOWN_SOURCE_TYPE;
          }

         // Add the source type.
         if (urlSourceType != null && !sourceTypes.contains(urlSourceType)) {
            sourceTypes.add(urlSourceType);
         }
      }

      return sourceTypes.toArray(new String[sourceTypes.size()]);
   }
}
