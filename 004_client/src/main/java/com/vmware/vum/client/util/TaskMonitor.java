package com.vmware.vum.client.util;

import com.vmware.vim.binding.vim.TaskInfo;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vum.client.dataservice.QueryUtil;

/**
 * Helper class for polling the state of a task.
 */
public class TaskMonitor {

   private static final int ONE_SECOND_IN_MILLISECONDS = 1000;
   /**
    * Default timeout in seconds, after which a monitored task waiting is considered to have failed.
    */
   private static final int TIMEOUT_SECONDS = 300;

   /**
    * Polls the supplied {@code taskToMonitor} for task info until the task is
    * either completed (with error or success) or {@code timeoutSeconds}
    * seconds elapse.
    *
    * @throws TaskMonitorTimeoutException if waiting the task takes too long.
    */
   public TaskInfo monitorTaskCompletion(ManagedObjectReference taskToMonitor, int timeoutSeconds) {
      boolean isComplete = false;
      TaskInfo info = null;
      int secondsSpentWaiting = 0;
      boolean interrupted = false;

      while (!isComplete) {
         // A null info counts as not completed, so polling goes on until the timeout.
         info = (TaskInfo) QueryUtil.getProperty(taskToMonitor,
                                                 "info",
                                                 null);
         isComplete = isTaskCompleted(info);

         if (!isComplete) {
            /* Synchronously sleep this thread until we are ready to sample the
             * task status again.*/

            secondsSpentWaiting++;
            try {
               Thread.sleep(ONE_SECOND_IN_MILLISECONDS);
            } catch (InterruptedException e) {
               // The interrupt is remembered and restored once waiting ends, rather than swallowed.
               // Waiting continues, and the counter has already advanced for this round.
               interrupted = true;
            }
         }

         // This counts sleeps, not measured time, so the time spent on queries adds to the real
         // wait. With 300, the exception comes after the 301st sleep.
         if (secondsSpentWaiting > timeoutSeconds) {
            if (interrupted) {
               Thread.currentThread().interrupt();
            }
            throw new TaskMonitorTimeoutException(String
                  .format("Waiting for task %s took more than %d seconds! Try using timeout for longer tasks!",
                          (info != null ? info.toString() : "'Unknown task'"),
                          timeoutSeconds)
           );
         }
      }
      if (interrupted) {
         Thread.currentThread().interrupt();
      }
      return info;
   }
   
   public TaskInfo monitorTaskCompletion(ManagedObjectReference taskToMonitor) {
      // Uses the default timeout of 300 seconds.
      return monitorTaskCompletion(taskToMonitor, TIMEOUT_SECONDS);
   }

   private boolean isTaskCompleted(TaskInfo info) {
      if (info == null)
         return false;

      // Error also counts as completed, so callers must check info.state to tell failure from
      // success.
      return info.state == TaskInfo.State.error || info.state == TaskInfo.State.success;
   }

   /**
    * This exception is thrown when task monitoring takes too long.
    */
   public class TaskMonitorTimeoutException extends RuntimeException {

      TaskMonitorTimeoutException(String msg) {
         super(msg);
      }
   }

}
