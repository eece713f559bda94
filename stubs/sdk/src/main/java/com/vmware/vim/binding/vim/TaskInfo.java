// Stand-in for the inventory server SDK type, members the project calls only.
package com.vmware.vim.binding.vim;

import com.vmware.vim.binding.vmodl.MethodFault;

/**
 * State of a task.
 */
public class TaskInfo {
   public State state;
   public MethodFault error;

   public enum State {
      success,
      error
   }

   public MethodFault getError() {
      return error;
   }
}
