/*
 * Manages an Update Manager node's patch download sources through that node's OptionManager. Each
 * public method resolves the node's VumService from the provider, takes its OptionManager and
 * makes one or a few option calls. PatchDownloadSourcesBuilder turns spec values into
 * SoftwareUpdateURL entries and turns server results back into models. The faults ReadOnlyObject,
 * OperationNotAllowed and InvalidName, where a method catches them, are logged and returned as an
 * OperationResult with success false and the fault's localized message; other exceptions are not
 * caught here. An entry whose only URL type is IntranetPatchSource is handled apart from the
 * ordinary patch sources, both when read and when changed.
 */
package com.vmware.vum.client.api;

import com.vmware.vim.binding.integrity.SoftwareUpdateURL;
import com.vmware.vim.binding.integrity.URLTestResult;
import com.vmware.vim.binding.integrity.fault.OperationNotAllowed;
import com.vmware.vim.binding.integrity.fault.ReadOnlyObject;
import com.vmware.vim.binding.integrity.option.OptionManager;
import com.vmware.vim.binding.vim.fault.InvalidName;
import com.vmware.vim.binding.vmodl.fault.InvalidArgument;
import com.vmware.vim.binding.vmodl.fault.SecurityError;
import com.vmware.vum.client.OperationResult;
import com.vmware.vum.client.exceptions.UpdateManagerException;
import com.vmware.vum.client.remoting.VumService;
import com.vmware.vum.client.remoting.VumServiceProvider;
import com.vmware.vum.client.settings.DownloadSourceService;
import com.vmware.vum.client.settings.PatchSourceConnectivityStatus;
import com.vmware.vum.client.settings.dto.ChangeDownloadSourceTypeSpec;
import com.vmware.vum.client.settings.dto.CreateDownloadSourceSpec;
import com.vmware.vum.client.settings.dto.DeleteDownloadSourceSpec;
import com.vmware.vum.client.settings.dto.DownloadSourceItemModel;
import com.vmware.vum.client.settings.dto.DownloadSourceValidationResultModel;
import com.vmware.vum.client.settings.dto.DownloadSourcesConnectivitySpec;
import com.vmware.vum.client.settings.dto.DownloadSourcesSettingsModel;
import com.vmware.vum.client.settings.dto.EnableDownloadSourceSpec;
import com.vmware.vum.client.settings.dto.UpdateDownloadSourceSpec;
import com.vmware.vum.client.settings.dto.ValidateDownloadSourceSpec;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * {@link DownloadSourceServiceImpl} implementation provides all the operations needed for managing
 * Patch Download Sources through Update Manager Option Manager API.
 */
public class DownloadSourceServiceImpl implements DownloadSourceService {

   private static final Log LOGGER = LogFactory.getLog(DownloadSourceServiceImpl.class);

   /**
    * Resolves a VumService per nodeId on every call; it is the only instance field, so no state
    * carries over between calls.
    */
   private final VumServiceProvider vumServiceProvider;

   public DownloadSourceServiceImpl(VumServiceProvider vumServiceProvider) {
      this.vumServiceProvider = vumServiceProvider;
   }

   /**
    * Picks the test call by source kind: intranet sources go to testUpdateURL with the
    * IntranetPatchSource type string, and all others go to testUpdateDepotURL.
    */
   @Override
   public DownloadSourceValidationResultModel validate(String nodeId,
         ValidateDownloadSourceSpec spec) throws UpdateManagerException {

      final VumService vumService = vumServiceProvider.getService(nodeId);
      final OptionManager optionManager = vumService.getOptionManager();
      final PatchDownloadSourcesBuilder downloadSourcesBuilder =
            new PatchDownloadSourcesBuilder();
      // Stays null when the server throws InvalidArgument, so in that case the builder is handed
      // null instead of a test result.
      URLTestResult testResult = null;

      try {
         if (spec.isIntranetSourceUrl) {
            testResult =
                  optionManager.testUpdateURL(spec.url,
                        SoftwareUpdateURL.URLType.IntranetPatchSource.toString());
         } else {
            testResult = optionManager.testUpdateDepotURL(spec.url);
         }
      } catch (InvalidArgument ex) {
         LOGGER.error(ex.getLocalizedMessage());
      }

      return downloadSourcesBuilder.buildSourceValidationResult(testResult);
   }

   /**
    * Adds exactly one new source, built from the spec's URL, description and types and always
    * created enabled, since true is passed as the builder's last argument.
    */
   @Override
   public OperationResult create(String nodeId, CreateDownloadSourceSpec spec)
         throws UpdateManagerException {
      
      final OperationResult result = new OperationResult();
      final VumService vumService = vumServiceProvider.getService(nodeId);
      final OptionManager optionManager = vumService.getOptionManager();

      final PatchDownloadSourcesBuilder downloadSourcesBuilder =
            new PatchDownloadSourcesBuilder();
      final SoftwareUpdateURL newUpdateUrl =
            downloadSourcesBuilder.buildSoftwareUpdateUrl(spec.url, spec.description,
                  spec.urlTypes, true);

      try {
         // setUpdateURLs receives a one-element array holding only the new entry.
         optionManager.setUpdateURLs(new SoftwareUpdateURL[] { newUpdateUrl });
         result.setSuccess(true);
      } catch (ReadOnlyObject readOnlyEx) {
         LOGGER.error("No permissions to add a patch download source with URL: " + spec.url);
         result.setSuccess(false);
         result.setErrorMessage(readOnlyEx.getLocalizedMessage());
      } catch (OperationNotAllowed notAllowedEx) {
         LOGGER.error("The operation for adding a patch download source with URL: " + spec.url
               + " is not allowed for " + nodeId);
         result.setSuccess(false);
         result.setErrorMessage(notAllowedEx.getLocalizedMessage());
      }
      
      return result;
   }

   /**
    * There is no in-place edit: the entry with originalUrl is deleted first and a new entry built
    * from modifiedSourceItem is then added. Deleting first means an edit that keeps the same URL
    * re-adds it under that URL. Both calls share one try, so any of the three caught faults from
    * either call yields a failed result.
    */
   @Override
   public OperationResult update(String nodeId, UpdateDownloadSourceSpec spec)
         throws UpdateManagerException {

      final OperationResult result = new OperationResult();
      final VumService vumService = vumServiceProvider.getService(nodeId);
      final OptionManager optionManager = vumService.getOptionManager();

      try {
         optionManager.deleteUpdateURLs(new String[] { spec.originalUrl });

         final PatchDownloadSourcesBuilder downloadSourcesBuilder =
               new PatchDownloadSourcesBuilder();
         // Unlike create, the enabled flag comes from the modified item instead of being forced to
         // true.
         final SoftwareUpdateURL newUpdateUrl =
               downloadSourcesBuilder.buildSoftwareUpdateUrl(
                     spec.modifiedSourceItem.url, spec.modifiedSourceItem.description,
                     spec.modifiedSourceItem.urlTypes, spec.modifiedSourceItem.isEnabled);
         optionManager.setUpdateURLs(new SoftwareUpdateURL[] { newUpdateUrl });
         result.setSuccess(true);
      } catch (ReadOnlyObject readOnlyEx) {
         LOGGER.error("No permissions to update a patch download source with URL: " + spec.originalUrl);
         result.setSuccess(false);
         result.setErrorMessage(readOnlyEx.getLocalizedMessage());
      } catch (OperationNotAllowed notAllowedEx) {
         LOGGER.error("The operation for updating a patch download source with URL: " + spec.originalUrl
               + " is not allowed for " + nodeId);
         result.setSuccess(false);
         result.setErrorMessage(notAllowedEx.getLocalizedMessage());
      } catch (InvalidName invalidNameEx) {
         LOGGER.error("The specified patch download source URL: " + spec.originalUrl + " is invalid");
         result.setSuccess(false);
         result.setErrorMessage(invalidNameEx.getLocalizedMessage());
      }
      
      return result;
   }

   /**
    * Replaces the intranet source: removes the existing intranet entry, then adds a new one only
    * when the spec supplies a non-blank URL. A null or blank intranetSourceUrl therefore leaves
    * the node with no intranet source and still reports success.
    */
   public OperationResult change(String nodeId, ChangeDownloadSourceTypeSpec spec) throws UpdateManagerException {

      final OperationResult result = new OperationResult();
      final VumService vumService = vumServiceProvider.getService(nodeId);
      final OptionManager optionManager = vumService.getOptionManager();

      try {
         final SoftwareUpdateURL[] currentDownloadSources = optionManager.getUpdateURLs();
         if (currentDownloadSources != null && currentDownloadSources.length > 0) {
            for (final SoftwareUpdateURL downloadSource : currentDownloadSources) {
               // The type match here uses case-sensitive equals, while isIntranetPatchSource
               // ignores case; an entry with several types is never treated as the intranet
               // source.
               if (downloadSource.urlTypes != null && downloadSource.urlTypes.length == 1) {
                  if (SoftwareUpdateURL.URLType.IntranetPatchSource.toString().equals(downloadSource.urlTypes[0])) {
                     optionManager.deleteUpdateURLs(new String[] { downloadSource.url });
                     // Stops after the first matching entry, so at most one URL is deleted per
                     // call.
                     break;
                  }
               }
            }
         }

         // Trimming makes whitespace count as empty: for "  ", trim gives length 0, so only the
         // deletion above takes effect.
         if (spec.intranetSourceUrl != null && spec.intranetSourceUrl.trim().length() > 0) {
            final PatchDownloadSourcesBuilder downloadSourcesBuilder =
                  new PatchDownloadSourcesBuilder();
            final SoftwareUpdateURL newIntranetUrl =
                  downloadSourcesBuilder.buildIntranetUpdateUrl(spec.intranetSourceUrl, spec.useIntranetSource);
            optionManager.setUpdateURLs(new SoftwareUpdateURL[] { newIntranetUrl });
         }
         result.setSuccess(true);
      } catch (ReadOnlyObject readOnlyEx) {
         LOGGER.error("No permissions to update the intranet patch download source");
         result.setSuccess(false);
         result.setErrorMessage(readOnlyEx.getLocalizedMessage());
      } catch (OperationNotAllowed notAllowedEx) {
         LOGGER.error("The operation for updating the intranet patch download source is not allowed for " + nodeId);
         result.setSuccess(false);
         result.setErrorMessage(notAllowedEx.getLocalizedMessage());
      } catch (InvalidName invalidNameEx) {
         LOGGER.error("The specified intranet patch download source is invalid");
         result.setSuccess(false);
         result.setErrorMessage(invalidNameEx.getLocalizedMessage());
      }

      return result;
   }

   /**
    * Removes one source by its URL; only ReadOnlyObject and InvalidName are caught, so
    * OperationNotAllowed is not turned into a failed result here.
    */
   @Override
   public OperationResult delete(String nodeId, DeleteDownloadSourceSpec spec)
         throws UpdateManagerException {
      
      final OperationResult result = new OperationResult();
      final VumService vumService = vumServiceProvider.getService(nodeId);
      final OptionManager optionManager = vumService.getOptionManager();

      try {
         optionManager.deleteUpdateURLs(new String[] { spec.url });
         result.setSuccess(true);
      } catch (ReadOnlyObject readOnlyEx) {
         LOGGER.error("No permissions to delete a patch download source with URL: " + spec.url);
         result.setSuccess(false);
         result.setErrorMessage(readOnlyEx.getLocalizedMessage());
      } catch (InvalidName invalidNameEx) {
         LOGGER.error("The deleted patch download source URL is invalid: " + spec.url);
         result.setSuccess(false);
         result.setErrorMessage(invalidNameEx.getLocalizedMessage());
      }
      
      return result;
   }

   /**
    * Switches a source on or off by its URL string without rebuilding the entry; only InvalidName
    * is caught.
    */
   @Override
   public OperationResult enable(String nodeId, EnableDownloadSourceSpec spec)
         throws UpdateManagerException {

      final OperationResult result = new OperationResult();
      final VumService vumService = vumServiceProvider.getService(nodeId);
      final OptionManager optionManager = vumService.getOptionManager();

      try {
         optionManager.setURLEnabledByName(spec.url, spec.isEnabled);
         result.setSuccess(true);
      } catch (InvalidName invalidNameEx) {
         LOGGER.error("The specified patch download source URL is invalid: " + spec.url);
         result.setSuccess(false);
         result.setErrorMessage(invalidNameEx.getLocalizedMessage());
      }
      
      return result;
   }

   /**
    * Splits the server's URL list into one intranet setting and an array of ordinary patch source
    * items.
    */
   @Override
   public DownloadSourcesSettingsModel getDownloadSourcesSettings(String nodeId)
         throws UpdateManagerException {
      
      final VumService vumService = vumServiceProvider.getService(nodeId);
      final OptionManager optionManager = vumService.getOptionManager();

      final DownloadSourcesSettingsModel downloadSourcesModel =
            new DownloadSourcesSettingsModel();
      final SoftwareUpdateURL[] updateUrls = optionManager.getUpdateURLs();
      // A null array from the server makes this method return null, not an empty model, so callers
      // must check for null.
      if (null == updateUrls) {
         return null;
      }

      // Starts false and becomes true if any intranet entry is enabled. If several intranet
      // entries exist, intranetSourceUrl ends up holding the last one's URL.
      downloadSourcesModel.useIntranetSource = false;
      final List<DownloadSourceItemModel> downloadSourceItems =
            new ArrayList<DownloadSourceItemModel>();

      for (SoftwareUpdateURL updateUrl : updateUrls) {
         if (isIntranetPatchSource(updateUrl)) {
            if (updateUrl.enabled) {
               downloadSourcesModel.useIntranetSource = true;
            }
            downloadSourcesModel.intranetSourceUrl = updateUrl.url;
         } else {
            // Non-intranet entries are converted one by one and kept in the order the server
            // returned them.
            final PatchDownloadSourcesBuilder patchDownloadSourcesBuilder =
                  new PatchDownloadSourcesBuilder();
            final DownloadSourceItemModel downloadSourceItemModel =
                  patchDownloadSourcesBuilder.build(updateUrl);
            downloadSourceItems.add(downloadSourceItemModel);
         }
      }

      // With no ordinary sources this yields an empty array, never null.
      downloadSourcesModel.patchSources =
            downloadSourceItems
                  .toArray(new DownloadSourceItemModel[downloadSourceItems.size()]);
      return downloadSourcesModel;
   }
   
   /**
    * Returns true only when the entry has exactly one URL type and it equals IntranetPatchSource,
    * ignoring case. A null entry, null types, or types such as {"IntranetPatchSource", "other"}
    * all give false, so such mixed entries are listed as ordinary sources.
    */
   private boolean isIntranetPatchSource(SoftwareUpdateURL updateUrl) {
      if (updateUrl == null) {
         return false;
      }

      final String[] urlTypes = updateUrl.urlTypes;
      if (urlTypes != null) {
         if (urlTypes.length == 1) {
            if (SoftwareUpdateURL.URLType.IntranetPatchSource.toString()
                  .equalsIgnoreCase(urlTypes[0])) {
               return true;
            }
         }
      }

      return false;
   }

   /**
    * Tests every URL with testUpdateDepotURL and returns one status string per URL in the same
    * order, so result index i describes spec.sourceUrls[i].
    */
   @Override
   public String[] validateDownloadSourcesConnectivity(String nodeId,
         DownloadSourcesConnectivitySpec spec) throws UpdateManagerException {

      final List<String> connectivityStatuses = new ArrayList<String>();

      final VumService vumService = vumServiceProvider.getService(nodeId);
      final OptionManager optionManager = vumService.getOptionManager();

      for (int i = 0; i < spec.sourceUrls.length; i++) {
         try {
            final URLTestResult testResult =
                  optionManager.testUpdateDepotURL(spec.sourceUrls[i]);
            // A true test flag maps to CONNECTED and false to NOT_CONNECTED.
            final String connectivityStatus =
                  testResult.testResult ? PatchSourceConnectivityStatus.CONNECTED.toString()
                        : PatchSourceConnectivityStatus.NOT_CONNECTED.toString();
            connectivityStatuses.add(connectivityStatus);
         } catch (InvalidArgument | SecurityError e) {
            // InvalidArgument or SecurityError for one URL records UNKNOWN at that position and
            // the loop goes on to the next URL, keeping the result aligned with the input.
            connectivityStatuses.add(PatchSourceConnectivityStatus.UNKNOWN.toString());
         }
      }

      return connectivityStatuses.toArray(new String[connectivityStatuses.size()]);
   }
}
