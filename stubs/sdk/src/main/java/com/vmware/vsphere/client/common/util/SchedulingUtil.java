// Stand-in for a web client host library type, members the project calls only.
package com.vmware.vsphere.client.common.util;

import com.vmware.vim.binding.impl.vmodl.MethodNameImpl;
import com.vmware.vim.binding.vim.TaskInfo;
import com.vmware.vim.binding.vim.action.MethodAction;
import com.vmware.vim.binding.vim.action.MethodActionArgument;
import com.vmware.vim.binding.vim.scheduler.ScheduledTaskSpec;

import java.util.ServiceLoader;

/**
 * Converts between the host's scheduling model and the server's scheduled tasks.
 */
public class SchedulingUtil {
   /**
    * The server-side spec of a scheduled task set up by the user.
    */
   public static ScheduledTaskSpec newVcScheduledTaskSpec(
         com.vmware.vise.core.model.scheduling.ScheduledTaskSpec spec) {
      for (Host host : ServiceLoader.load(Host.class)) {
         return host.newVcScheduledTaskSpec(spec);
      }
      throw new IllegalStateException("Not supplied by the web client host.");
   }

   /**
    * An action calling the named method with the given arguments.
    */
   public static MethodAction newMethodAction(String methodName, Object[] arguments) {
      MethodActionArgument[] actionArguments = new MethodActionArgument[arguments.length];
      for (int i = 0; i < arguments.length; i++) {
         actionArguments[i] = new MethodActionArgument(arguments[i]);
      }
      MethodAction action = new MethodAction();
      action.setName(new MethodNameImpl(methodName));
      action.setArgument(actionArguments);
      return action;
   }

   /**
    * The execution state shown for a task state.
    */
   public static String toExecutionState(TaskInfo.State state) {
      return state == null ? null : state.name();
   }

   /**
    * What the web client host supplies (a ServiceLoader provider of this class).
    */
   public interface Host {
      ScheduledTaskSpec newVcScheduledTaskSpec(com.vmware.vise.core.model.scheduling.ScheduledTaskSpec spec);
   }
}
