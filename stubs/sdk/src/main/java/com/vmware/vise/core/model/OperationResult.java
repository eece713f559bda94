// Stand-in for the web client host SDK type, members the project calls only.
package com.vmware.vise.core.model;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

/**
 * The outcome of a mutation: the entity it applied to, its result, error or task.
 */
public class OperationResult {
   public Object entity;
   public Object result;
   public Exception error;
   public ManagedObjectReference task;
}
