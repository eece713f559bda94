package com.vmware.vum.client.api;

import com.vmware.vim.binding.integrity.FileUploadManager;
import com.vmware.vim.binding.integrity.FileUploadManager.FileFunctionalType;
import com.vmware.vim.binding.integrity.FileUploadManager.FileUploadResponse;
import com.vmware.vim.binding.integrity.FileUploadManager.FileUploadSpec;
import com.vmware.vim.binding.integrity.FileUploadManager.OperationType;
import com.vmware.vim.binding.integrity.VUMTaskManager.VUMTaskInfo;
import com.vmware.vim.binding.integrity.fault.NoEntities;
import com.vmware.vim.binding.integrity.fault.VcIntegrityFault;
import com.vmware.vim.binding.vim.fault.AlreadyExists;
import com.vmware.vim.binding.vim.fault.NotFound;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.usersession.ServerInfo;
import com.vmware.vise.usersession.UserSessionService;
import com.vmware.vum.client.CryptoHelper;
import com.vmware.vum.client.OperationResult;
import com.vmware.vum.client.dto.ImportFileSpec;
import com.vmware.vum.client.exceptions.UpdateManagerException;
import com.vmware.vum.client.imports.ImportService;
import com.vmware.vum.client.remoting.VumService;
import com.vmware.vum.client.remoting.VumServiceProvider;
import com.vmware.vum.client.util.TaskMonitor;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Imports patches or images into a VUM server through FileUploadManager and waits for each import
 * task to finish.
 */
public class ImportServiceImpl implements ImportService {

   private static final Log LOGGER = LogFactory.getLog(ImportServiceImpl.class);

   private VumServiceProvider vumServiceProvider;

   private TaskMonitor taskMonitor;

   private UserSessionService sessionService;

   /**
    * Instantiates a new import service impl.
    *
    * @param vumServiceProvider the vum service provider
    * @param taskMonitor        the task monitor
    * @param sessionService Used to get VC session
    */
   public ImportServiceImpl(VumServiceProvider vumServiceProvider, TaskMonitor taskMonitor,
         UserSessionService sessionService) {
      this.vumServiceProvider = vumServiceProvider;
      this.taskMonitor = taskMonitor;
      this.sessionService = sessionService;
   }

   /**
    * {@inheritDoc}
    *
    * @throws UpdateManagerException
    *            the update manager exception
    */
   public OperationResult importOfflinePatches(String vumServer, ImportFileSpec importSpec) throws UpdateManagerException {
      return executeImport(vumServer, importSpec, FileUploadManager.FileFunctionalType.Patch);
   }

   /**
    * {@inheritDoc}
    *
    * @throws UpdateManagerException
    *            the update manager exception
    */
   public OperationResult importImage(String vumServer, ImportFileSpec importSpec) throws UpdateManagerException {
      return executeImport(vumServer, importSpec, FileUploadManager.FileFunctionalType.Upgrade);
   }

   /**
    * Executes patch/image import.
    *
    * @param vumServerId
    *            the VUM service name
    * @param importSpec
    *            the import Spec
    * @param type
    *           the file functional type
    *
    * @return the operation result
    * @throws UpdateManagerException
    */
   private OperationResult executeImport(String vumServerId, ImportFileSpec importSpec,
            FileFunctionalType type) throws UpdateManagerException {

      OperationResult result = new OperationResult();
      // Success is preset. A rejected URL or a fault of the import clears it; NoEntities, which
      // uploadFile swallows, does not.
      result.setSuccess(true);
      // The prefix check is case-sensitive and covers both http and https. A rejected URL returns
      // before any server call.
      if (importSpec.importFromUrl && !importSpec.filePath.startsWith("http")) {
         result.setSuccess(false);
         result.setErrorMessage("Invalid http(s) url.");
         return result;
      }

      VumService vumService = this.vumServiceProvider.getService(vumServerId);
      String vumFileId = importSpec.filePath;
      // Without a URL, filePath holds an encrypted id that is decrypted with the session key of
      // the matching VC.
      if (!importSpec.importFromUrl) {
         vumFileId = getVumFileId(importSpec.vcServerGuid, vumFileId);
      }
      try {
         // Images upload and confirm in one call, while patches need a separate Confirm step
         // below.
         OperationType operationType = FileFunctionalType.Upgrade.equals(type) ?
               OperationType.UploadAndConfirm :  OperationType.Upload;

         FileUploadResponse uploadResponse =
               uploadFile(vumService,  type, vumFileId, "", operationType);

         // Patches require separate sessionId and confirm the import.
         if (FileFunctionalType.Patch.equals(type)) {
            String sessionId = "";

            // A null response means the upload task gave no result. Confirm is still sent, but
            // with an empty session id.
            if (uploadResponse == null) {
               LOGGER.warn(String.format("Got null uploadResponse while uploading the offline patch to %s. The import may fail.", vumServerId));
            } else {
               sessionId = uploadResponse.getSessionId();
            }
            // Confirm names no file; the server finds the upload only by the session id.
            uploadFile(vumService,  type, "", sessionId, OperationType.Confirm);
         }
      } catch (NotFound | AlreadyExists | VcIntegrityFault e) {
         result.setSuccess(false);
         result.setErrorMessage(e.getLocalizedMessage());
         LOGGER.error(e);
      }

      return result;
   }

   /**
    * Calls FileUploadManager.ImportFile.
    *
    * @param vumService
    *           the VUM service
    * @param fileType
    *           the type
    * @param filePath
    *           the remote or browse path
    * @param sessionId
    *           the session id
    * @param operationType
    *           the operation type
    * @return the file upload response
    * @throws NotFound
    * @throws AlreadyExists
    */
   private FileUploadResponse uploadFile(VumService vumService, FileFunctionalType fileType, String filePath, String sessionId,
            OperationType operationType) throws NotFound, AlreadyExists {
      FileUploadManager fileUploadManager = vumService.getFileUploadManager();

      FileUploadSpec spec = new FileUploadSpec();
      // Enum names are sent as the string values the spec expects.
      spec.fileFunctionalType = fileType.name();
      spec.filePath = filePath;
      // Null is normalized to an empty session id.
      spec.sessionId = sessionId != null ? sessionId : "";
      spec.opType = operationType.name();

      try {
         ManagedObjectReference importTaskRef = fileUploadManager.ImportFile(spec);
         // Blocks until the task finishes, because the result is read only afterwards.
         this.taskMonitor.monitorTaskCompletion(importTaskRef);
         VUMTaskInfo vumTaskInfo = vumService.getVumTaskManager().getVUMTaskInfo(importTaskRef);
         return (FileUploadResponse) vumTaskInfo.getResult();
      } catch (NoEntities ex) {
         LOGGER.warn("No entities could be upgraded with the uploaded image", ex);
         return null;
      } catch (VcIntegrityFault ex) {
         LOGGER.error(ex.getLocalizedMessage());
         throw ex;
      }
   }

   private String getVumFileId(String vcServerGuid, String fileId) throws UpdateManagerException {
      String vcSessionKey = null;
      // The first server whose GUID matches supplies the session key.
      for (ServerInfo serverInfo : sessionService.getUserSession().serversInfo) {
         if (vcServerGuid.equals(serverInfo.serviceGuid)) {
            vcSessionKey = serverInfo.sessionKey;
            break;
         }
      }
      // An unknown VC GUID fails the whole import with UpdateManagerException.
      if (vcSessionKey == null) {
         throw new UpdateManagerException(
               String.format("Failed to find info for VC with GUID %s", vcServerGuid));
      }
      CryptoHelper helper = new CryptoHelper();
      return helper.decrypt(fileId, vcSessionKey);
   }

}
