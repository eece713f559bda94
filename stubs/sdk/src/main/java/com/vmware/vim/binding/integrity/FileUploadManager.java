// Stand-in for the integrity server SDK type, members the project calls only.
package com.vmware.vim.binding.integrity;

import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

/**
 * Imports files uploaded to the server.
 */
public interface FileUploadManager extends ManagedObject {

   /**
    * Starts an import and returns its task; the task result is a FileUploadResponse.
    */
   ManagedObjectReference ImportFile(FileUploadSpec spec);

   public enum FileFunctionalType {
      Patch,
      Upgrade
   }

   public enum OperationType {
      Upload,
      Confirm,
      UploadAndConfirm
   }

   public class FileUploadSpec {
      public String fileFunctionalType;
      public String filePath;
      public String sessionId;
      public String opType;
   }

   public class FileUploadResponse {
      public String sessionId;
      public Object details;

      public String getSessionId() {
         return sessionId;
      }

      public Object getDetails() {
         return details;
      }
   }
}
