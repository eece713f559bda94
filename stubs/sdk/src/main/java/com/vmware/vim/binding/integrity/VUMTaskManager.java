// Stand-in for the integrity server SDK type, members the project calls only.
package com.vmware.vim.binding.integrity;

import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.MethodFault;

/**
 * Reports the server's tasks.
 */
public interface VUMTaskManager extends ManagedObject {

   VUMTaskInfo getVUMTaskInfo(ManagedObjectReference task);

   public class VUMTaskInfo {
      public MethodFault error;
      public Object result;

      public Object getResult() {
         return result;
      }
   }
}
