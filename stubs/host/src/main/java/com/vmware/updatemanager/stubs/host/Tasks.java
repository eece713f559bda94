// Plain stand-in for the integrity server's tasks: held as inventory tasks; its task and scheduled-task managers.
package com.vmware.updatemanager.stubs.host;

import com.vmware.vim.binding.integrity.VUMTaskManager;
import com.vmware.vim.binding.vim.TaskInfo;
import com.vmware.vim.binding.vim.fault.DuplicateName;
import com.vmware.vim.binding.vim.fault.InvalidName;
import com.vmware.vim.binding.vim.scheduler.ScheduledTaskSpec;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.MethodFault;
import com.vmware.vim.binding.vmodl.fault.ManagedObjectNotFound;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

/**
 * A task runs its work when started and is then complete: the inventory holds it as a "Task"
 * object whose "info" tells whether it succeeded, and the task manager gives its result or fault.
 * Scheduled tasks are created on the inventory server's list of scheduled tasks.
 */
final class Tasks {

   private final Inventory inventory;
   private final Map<String, VUMTaskManager.VUMTaskInfo> results = new ConcurrentHashMap<>();
   private final AtomicInteger ids = new AtomicInteger();

   Tasks(Inventory inventory) {
      this.inventory = inventory;
   }

   /** Runs the work as a task named so; a fault it throws fails the task. Returns the task. */
   ManagedObjectReference run(String name, Supplier<Object> work) {
      TaskInfo info = new TaskInfo();
      VUMTaskManager.VUMTaskInfo vumInfo = new VUMTaskManager.VUMTaskInfo();
      try {
         vumInfo.result = work.get();
         info.state = TaskInfo.State.success;
      } catch (MethodFault fault) {
         info.state = TaskInfo.State.error;
         info.error = vumInfo.error = fault;
      }
      Inventory.Entity task = new Inventory.Entity();
      task.type = "Task";
      task.id = "task-" + ids.incrementAndGet();
      task.name = name;
      task.properties.put("info", info);
      inventory.add(task);
      results.put(task.id, vumInfo);
      return inventory.ref(task.id);
   }

   final class TaskManager {
      public VUMTaskManager.VUMTaskInfo getVUMTaskInfo(ManagedObjectReference task) {
         VUMTaskManager.VUMTaskInfo info = task == null ? null : results.get(task.getValue());
         if (info == null) {
            throw LocalClient.fault(new ManagedObjectNotFound(), "No task " + task);
         }
         return info;
      }
   }

   /** For ScheduledTaskManager.create: a new scheduled task of the inventory server, named as no other one. */
   ManagedObjectReference schedule(ScheduledTaskSpec spec) {
      if (spec.name == null || spec.name.trim().isEmpty()) {
         throw LocalClient.fault(new InvalidName(), "A scheduled task needs a name.");
      }
      synchronized (inventory.seed.scheduledTasks) {
         if (inventory.seed.scheduledTasks.stream().anyMatch(task -> spec.name.equals(task.name))) {
            throw LocalClient.fault(new DuplicateName(), "A scheduled task is named " + spec.name);
         }
         Inventory.Task task = new Inventory.Task();
         task.id = "schedule-" + (inventory.seed.scheduledTasks.size() + 1);
         task.name = spec.name;
         task.nextRunTime = spec.scheduler == null ? null : spec.scheduler.activeTime;
         task.action = spec.action;
         inventory.seed.scheduledTasks.add(task);
         return new ManagedObjectReference("ScheduledTask", task.id, inventory.seed.guid);
      }
   }

   /** For ScheduledTaskManager.reconfigure: the scheduled task takes the spec's name, next run time and action. */
   void reschedule(ManagedObjectReference ref, ScheduledTaskSpec spec) {
      Inventory.Task task = inventory.seed.scheduledTasks.stream().filter(t -> t.id.equals(ref.getValue())).findFirst()
            .orElseThrow(() -> LocalClient.fault(new ManagedObjectNotFound(), "No scheduled task " + ref));
      task.name = spec.name;
      task.nextRunTime = spec.scheduler == null ? null : spec.scheduler.activeTime;
      task.action = spec.action;
   }
}
