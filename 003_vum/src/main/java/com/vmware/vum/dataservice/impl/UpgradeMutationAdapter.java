/*
 * Translates UI mutation requests into Update Manager server calls. These cover importing upgrade
 * or patch bundle files, deleting an imported ESXi release, setting EULA acceptance for an
 * appliance upgrade, and configuring tools upgrade options on an entity. Each operation picks the
 * server's service through the shared provider, using the server GUID carried by the reference. It
 * then calls the matching manager and reports through an OperationResult whose entity is the
 * incoming reference. File imports either wait on the import task and return bundle details, or
 * hand the task reference back, depending on the operation type. Patch imports are also checked
 * against the host update repository and counted by bundle type.
 */
package com.vmware.vum.dataservice.impl;

import com.vmware.vim.binding.integrity.EulaManager;
import com.vmware.vim.binding.integrity.FileUploadManager;
import com.vmware.vim.binding.integrity.PatchBundleDetail;
import com.vmware.vim.binding.integrity.SoftwareUpdateInfo;
import com.vmware.vim.binding.integrity.UpdateManager;
import com.vmware.vim.binding.integrity.UpgradePackageDetail;
import com.vmware.vim.binding.integrity.UpgradeProductManager;
import com.vmware.vim.binding.integrity.UpgradeReleaseManager;
import com.vmware.vim.binding.integrity.VUMTaskManager;
import com.vmware.vim.binding.integrity.VcIntegrityRemediateOption;
import com.vmware.vim.binding.integrity.VumElementDescription;
import com.vmware.vim.binding.vim.TaskInfo;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.OperationResult;
import com.vmware.vise.data.mutation.MutationProvider;
import com.vmware.vise.util.ArrayUtil;
import com.vmware.vise.vim.commons.MixedUtil;
import com.vmware.vise.vim.tasks.TaskMonitor;
import com.vmware.vum.VumRefUtil;
import com.vmware.vum.client.adapters.updatemanager.EnumDescriptionProvider;
import com.vmware.vum.client.adapters.updatemanager.UpdateManagerService;
import com.vmware.vum.client.adapters.updatemanager.UpdateManagerServiceProvider;
import com.vmware.vum.model.EntityToolsUpgradeOptionSpec;
import com.vmware.vum.model.patches.ImportedPatchesDetail;
import com.vmware.vum.model.patches.SoftwareUpdateInfoData;
import com.vmware.vum.model.upgrade.host.DeleteEsxiImageSpec;
import com.vmware.vum.model.upgrade.va.AcceptEulaSpec;
import com.vmware.vum.util.PatchesUtil;
import com.vmware.vum.util.VumUtil;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Apply method implementation to perform upgrade related operations like import files, delete and 
 * accept/reject Virtual Appliance upgrades
 */
public class UpgradeMutationAdapter implements MutationProvider {

   /**
    * Both dependencies go into final fields that every operation shares; none of them is replaced
    * after construction.
    */
   public UpgradeMutationAdapter(
         UpdateManagerServiceProvider updateManagerServiceProvider, TaskMonitor taskMonitor){
      _updateManagerServiceProvider = updateManagerServiceProvider;
      _taskMonitor = taskMonitor;
   }

   /**
    * Import the upgrade/patch bundle.
    * 
    * @param fileUploadSpec - The spec which holds the file type of the bundle and 
    * information about the operation to be performed
    * @return - OperationResult which holds the bundle details if the operation is completed successfully
    */
   public OperationResult apply(URI vumRef, FileUploadManager.FileUploadSpec fileUploadSpec) throws URISyntaxException,
         Exception {
      OperationResult result = new OperationResult();

      // The entity is set before the try block so that results carrying only an error still
      // identify the target reference.
      result.entity = vumRef;

      try {
         // Get the VUM service corresponding to the server
         String serverGuid = VumRefUtil.getServerGuid(vumRef);
         UpdateManagerService updateManagerService = _updateManagerServiceProvider.getService(serverGuid);

         // Get the ImportFile task for the Upgrade or Patch import using the fileUploadSpec
         FileUploadManager fileUploadManager = updateManagerService.getFileUploadManager();
         ManagedObjectReference importFileTaskReference = null;
         // ImportFile is issued for every operation type; the check below only decides whether
         // details are collected here or the task is handed back.
         importFileTaskReference = fileUploadManager.ImportFile(fileUploadSpec);
         // The match is case-insensitive against the enum names. Upload and UploadAndConfirm
         // collect details here. Any other value, including null (equalsIgnoreCase(null) is
         // false), takes the else branch.
         if (FileUploadManager.OperationType.UploadAndConfirm.name()
               .equalsIgnoreCase(fileUploadSpec.opType)
               || FileUploadManager.OperationType.Upload.name()
                     .equalsIgnoreCase(fileUploadSpec.opType)) {
            // Details are read only when the TaskInfo returned by the monitor reports no error.
            TaskInfo taskInfo = _taskMonitor.monitorTask(importFileTaskReference);
            Exception importError = taskInfo.getError();
            if (importError == null) {
               // The import payload is read from the VUM task manager, not from TaskInfo, and is
               // cast to FileUploadResponse.
               VUMTaskManager.VUMTaskInfo vumTaskInfo = updateManagerService.getVumTaskManager()
                     .getVUMTaskInfo(importFileTaskReference);
               FileUploadManager.FileUploadResponse fileUploadResponse = (FileUploadManager.FileUploadResponse) vumTaskInfo
                     .getResult();
               // The functional type decides how the details are cast. A mismatch throws
               // ClassCastException, which the outer catch turns into a fault. A type that is
               // neither Upgrade nor Patch leaves result.result null with no error.
               if (FileUploadManager.FileFunctionalType.Upgrade.name()
                     .equalsIgnoreCase(fileUploadSpec.fileFunctionalType)) {
                  UpgradePackageDetail esxiImageDetails = (UpgradePackageDetail) fileUploadResponse
                        .getDetails();
                  UpgradeProductManager.UpgradeProduct upgrade = esxiImageDetails.getUpgrade();
                  // Get the enum description provider to translate UpgradeProduct enum values from
                  // values to localized string
                  EnumDescriptionProvider enumDescProvider = updateManagerService.getEnumDescriptionProvider();
                  String acceptanceLevel = enumDescProvider.getAcceptanceLevel(upgrade.getAcceptanceLevel());
                  // The raw acceptance level is overwritten in place with its localized text, so
                  // the returned UpgradeProduct carries display text.
                  upgrade.setAcceptanceLevel(acceptanceLevel);
                  result.result = upgrade;
               } else if (FileUploadManager.FileFunctionalType.Patch.name()
                     .equalsIgnoreCase(fileUploadSpec.fileFunctionalType)) {
                  ImportedPatchesDetail importedPatchesData = getImportedPatchesData(
                        fileUploadResponse, updateManagerService);
                  result.result = importedPatchesData;
               }               
            } else {
               // A failed import task yields only a fault; no details are fetched.
               result.error = MixedUtil.getMethodFault(importError);
            }
         } else {
            // For other operation types the caller receives the task reference and follows it
            // itself.
            result.task = importFileTaskReference;
         }
      } catch (Exception ex) {
         // Any failure, including service lookup and casts, is reported as a fault instead of
         // being thrown, despite the throws clause.
         result.error = MixedUtil.getMethodFault(ex);
      }
      return result;
   }

   /**
    * Delete the ESXi upgrade bundle.
    * 
    * @param vumRef - The reference whose value is the key of the imported ESXi bundle
    * @param deleteUpgradeSpec - The delete spec
    */
   public OperationResult remove(URI vumRef, DeleteEsxiImageSpec deleteUpgradeSpec)
         throws URISyntaxException, Exception {

      OperationResult result = new OperationResult();
      result.entity = vumRef;
      // The reference's value is used directly as the release key passed to deleteRelease.
      String importedReleaseKey = VumRefUtil.getValue(vumRef);
      // Get the VUM service corresponding to the server
      String serverGuid = VumRefUtil.getServerGuid(vumRef);
      UpdateManagerService updateManagerService = _updateManagerServiceProvider.getService(serverGuid);

      // Get the upgrade release manager to access methods related to upgrade release
      UpgradeReleaseManager upgradeReleaseManager = updateManagerService.getUpgradeReleaseManager();
      // Unlike the other operations there is no try/catch here, so failures propagate to the
      // caller. On success the result holds only the entity.
      upgradeReleaseManager.deleteRelease(importedReleaseKey);

      return result;
   }

   /**
    * Apply accept/reject EULA state of an upgrade bundle.
    * 
    * @param upgradeEulaSpec - The spec which holds information about EULA state and the corresponding bundle key reference
    */
   public OperationResult apply(URI vumRef,AcceptEulaSpec upgradeEulaSpec) {
      OperationResult result = new OperationResult();
      
      result.entity = vumRef;

      try {
         // Get the VUM service corresponding to the server
         String serverGuid = VumRefUtil.getServerGuid(vumRef);
         UpdateManagerService updateManagerService = _updateManagerServiceProvider.getService(serverGuid);

         // Get the EULA manager object reference
         EulaManager eulaManager = updateManagerService.getEulaManager();
         // set the EULA state
         eulaManager.setEulaState(upgradeEulaSpec.vaUpgradeKey, upgradeEulaSpec.accept);
      } catch (Exception e) {
         result.error = MixedUtil.getMethodFault(e);
      }
      return result;
   }
   
   /**
    * Configure the Tools upgrade option for the selected VMs/Templates while importing patch bundles.
    * 
    * @param entity - the entity for which the tool options need to be set 
    * @param toolsOptionSpec - object which has the upgrade option selected by the user
    * 
    * @return OperationResult the ref of the reconfigure task on the entity
    */
   public OperationResult apply(ManagedObjectReference entity, EntityToolsUpgradeOptionSpec toolsOptionSpec) throws Exception {
      OperationResult result = new OperationResult();
      result.entity = entity;
      
      // nothing to remediate
      if (ArrayUtil.isNullOrEmpty(toolsOptionSpec.upgradeOptions)) {
         return result;
      }
      UpdateManager.RemediationSpec spec = new UpdateManager.RemediationSpec();
      // Only entityToolsUpgradeOption is filled in; the rest of the remediation option keeps its
      // defaults.
      spec.option = new VcIntegrityRemediateOption();
      spec.option.entityToolsUpgradeOption = toolsOptionSpec.upgradeOptions;

      // The server GUID comes from the managed object reference itself, not from a VUM URI.
      UpdateManagerService service = _updateManagerServiceProvider.getService(entity.getServerGuid());
      // The entity is wrapped in a one-element array. The returned reconfigure task becomes
      // result.task, and exceptions propagate uncaught.
      result.task = service.getUpdateManager().configureToolsUpgradeOption(
            new ManagedObjectReference[]{entity}, spec);
      
      return result;
   }

   /**
    * Gets the ImportedPatchesDetail.
    * 
    * @param fileUploadResponse -  An upload response instance which serves as aggregate holder of details for each type of uploaded package
    * @param updateManagerService the VUM service of the server
    * @return - The details of the imported patches
    */
   private static ImportedPatchesDetail getImportedPatchesData(
         FileUploadManager.FileUploadResponse fileUploadResponse, UpdateManagerService updateManagerService) {
      ImportedPatchesDetail importedPatchesDetail = new ImportedPatchesDetail();
      importedPatchesDetail.sessionId = fileUploadResponse.getSessionId();
      // The cast assumes Patch details, which holds because the caller only comes here for the
      // Patch functional type.
      PatchBundleDetail patchBundleDetail = (PatchBundleDetail) fileUploadResponse.getDetails();
      SoftwareUpdateInfo[] importedPatches = patchBundleDetail.getUpdates();
      // An empty import returns early with an empty array, skipping the repository and bundle-type
      // calls. The count string and the already-imported flag are left unset.
      if (importedPatches.length == 0) {
         importedPatchesDetail.importedPatchesData = new SoftwareUpdateInfoData[0];
         return importedPatchesDetail;
      }

      SoftwareUpdateInfoData[] importedPatchesData = new SoftwareUpdateInfoData[importedPatches.length];
      UpdateManager updateManager = updateManagerService.getUpdateManager();
      VumElementDescription[] vumBundleTypes = updateManager.getUpdateBundleTypes();
      // The bundle-type map is built once and reused for every patch conversion in the loop.
      Map<String, String> vumBundleTypesMap = PatchesUtil.getVumBundleTypesMap(vumBundleTypes);
      SoftwareUpdateInfo repositoryPatches[] = updateManager.getHostUpdate(); 
      // The vendor IDs of patches already in the host repository are collected into a set.
      // Duplicate IDs collapse, and the membership test below uses only idByVendor.
      Set<String> patchesInRepositoryIds = new HashSet<String>(repositoryPatches.length); 
      for (SoftwareUpdateInfo softwareUpdateInfo : repositoryPatches) {
         patchesInRepositoryIds.add(softwareUpdateInfo.idByVendor);
      }      
      
      // The index fills importedPatchesData in the same order as importedPatches, so both arrays
      // line up.
      int i = 0;
      Integer patchesCount = 0;
      Integer extensionsCount = 0;
      Integer notificationsCount = 0;
      // Get the enum description provider to translate patch enum values from values to localized
      // string
      EnumDescriptionProvider enumDescProvider = updateManagerService.getEnumDescriptionProvider();
      for (SoftwareUpdateInfo importedPatch : importedPatches) {
         SoftwareUpdateInfoData softwareUpdateInfoData = PatchesUtil.buildSoftwareUpdateInfoData(
               importedPatch, vumBundleTypesMap, enumDescProvider);
         importedPatchesData[i++] = softwareUpdateInfoData;
         // check if patch already exists
         if (!patchesInRepositoryIds.contains(importedPatch.idByVendor)) {
            // The bundle-type match is exact and case-sensitive, unlike the operation-type checks
            // in apply. Every type other than notification or extension counts as a patch.
            if (NOTIFICATION_BUNDLETYPE.equals(importedPatch.bundleType)) {
               notificationsCount++;
            } else if (EXTENSION_BUNDLETYPE.equals(importedPatch.bundleType)) {
               extensionsCount++;
            } else {
               patchesCount++;
            }
         } else {
            importedPatchesDetail.containsAlreadyImportedPatches = true;
            softwareUpdateInfoData.isAlreadyImported = true;
         }
      }
      importedPatchesDetail.importedPatchesData = importedPatchesData;
      // The three counts are passed as strings to the localized format in the order patches,
      // extensions, notifications.
      importedPatchesDetail.importedPatchesCountStr = VumUtil.getLocalizedString(
            "importPatches.patchesCount.format", patchesCount.toString(), extensionsCount.toString(),
            notificationsCount.toString());
      return importedPatchesDetail;
   }

   /**
    * Bundle types counted separately from regular patches on import
    */
    private static final String EXTENSION_BUNDLETYPE = "extension";
    
    private static final String NOTIFICATION_BUNDLETYPE = "notification";

   /**
    * The provider of the VUM services used to retrieve data about the VUM server.
    */
   private final UpdateManagerServiceProvider _updateManagerServiceProvider;
   /**
    * Used only by the file-import apply, to obtain the import task's outcome for Upload and
    * UploadAndConfirm operations.
    */
   private final TaskMonitor _taskMonitor;
}
