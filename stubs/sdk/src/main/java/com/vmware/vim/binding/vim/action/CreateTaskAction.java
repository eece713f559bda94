// Stand-in for the inventory server SDK type, members the project calls only.
package com.vmware.vim.binding.vim.action;

/**
 * Action that creates a task of the given type.
 */
public class CreateTaskAction extends Action {
   public String taskTypeId;

   public String getTaskTypeId() {
      return taskTypeId;
   }
}
