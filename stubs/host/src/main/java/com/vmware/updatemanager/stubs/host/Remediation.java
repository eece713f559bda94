// Plain stand-in for the integrity server's staging, remediation and remediation precheck.
package com.vmware.updatemanager.stubs.host;

import com.vmware.vim.binding.integrity.BaselineInfo;
import com.vmware.vim.binding.integrity.BaselineManager;
import com.vmware.vim.binding.integrity.GuestRemediationScheduleOption;
import com.vmware.vim.binding.integrity.HostUpgradeBaselineSpec;
import com.vmware.vim.binding.integrity.SoftwareUpdateInfo;
import com.vmware.vim.binding.integrity.UpdateManager;
import com.vmware.vim.binding.integrity.VcIntegrityRemediateOption;
import com.vmware.vim.binding.integrity.fault.NoEntities;
import com.vmware.vim.binding.integrity.fault.RemediateFailure;
import com.vmware.vim.binding.integrity.fault.StageFailure;
import com.vmware.vim.binding.integrity.va.UpgradeBaselineSpec;
import com.vmware.vim.binding.vim.action.CreateTaskAction;
import com.vmware.vim.binding.vim.fault.NotFound;
import com.vmware.vim.binding.vim.scheduler.ScheduledTaskSpec;
import com.vmware.vim.binding.vim.scheduler.TaskScheduler;
import com.vmware.vim.binding.vmodl.KeyAnyValue;
import com.vmware.vim.binding.vmodl.LocalizableMessage;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.MethodFault;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.IntStream;
import java.util.stream.Stream;

/**
 * Staging and remediation reach the hosts or VMs under the entities (among the leaf entities when
 * some are given) that the chosen baselines apply to. Staging records on each host the updates of
 * its patch and extension baselines that it misses; remediation installs them (they are staged no
 * more), or upgrades a host to the image of its upgrade baseline, an appliance to the newest
 * upgrade its baseline chooses or a VM's tools or hardware version in the inventory, then records
 * a scan of what it remediated; given a time, it becomes a scheduled task instead. A host or VM
 * that isn't connected fails the task, after the others are done. A precheck looks at the hosts
 * under the entities: one not connected is a blocking issue, each powered-on VM on a connected one
 * a non-blocking issue; the summary of an entity adds up the last precheck of its hosts.
 */
final class Remediation {

   /** The last precheck of a host: when, and the issues it found. */
   private static final class Check {
      final Calendar time = Calendar.getInstance();
      final UpdateManager.RemediateIssuesSummary blocking = new UpdateManager.RemediateIssuesSummary();
      final UpdateManager.RemediateIssuesSummary nonBlocking = new UpdateManager.RemediateIssuesSummary();
   }

   private static final String PRECHECK = "com.vmware.vcIntegrity.RemediatePrecheck.";

   private final Inventory inventory;
   private final IntegrityServer.Seed seed;
   private final Baselines baselines;
   private final Scans scans;
   private final Tasks tasks;
   /** Host id to its last precheck. */
   private final Map<String, Check> checks = new ConcurrentHashMap<>();

   Remediation(Inventory inventory, IntegrityServer.Seed seed, Baselines baselines, Scans scans, Tasks tasks) {
      this.inventory = inventory;
      this.seed = seed;
      this.baselines = baselines;
      this.scans = scans;
      this.tasks = tasks;
   }

   /** For UpdateManager.stage: stages on the hosts the missing updates of their patch and extension baselines. */
   ManagedObjectReference stage(ManagedObjectReference[] entities, ManagedObjectReference[] leaves, UpdateManager.StageSpec spec) {
      Map<ManagedObjectReference, Set<Integer>> work = work(entities, leaves, spec.baselineId, new StageFailure());
      return tasks.run("Stage patches", () -> scans.each(work, new StageFailure(), (host, key) -> {
         if (baselines.updates(key) != null) {
            seed.staged.merge(host.getValue(), selected(host, key, spec.excludedUpdateId), Remediation::union);
         }
      }));
   }

   /** For UpdateManager.remediate: installs the missing updates on the hosts or upgrades the VMs, or schedules it. */
   ManagedObjectReference remediate(ManagedObjectReference[] entities, ManagedObjectReference[] leaves,
         UpdateManager.RemediationSpec spec) {
      Map<ManagedObjectReference, Set<Integer>> work = work(entities, leaves, spec.baselineId, new RemediateFailure());
      VcIntegrityRemediateOption option = spec.option == null ? new VcIntegrityRemediateOption() : spec.option;
      ScheduledTaskSpec schedule = schedule(option);
      if (schedule != null) {
         ManagedObjectReference scheduled = tasks.schedule(schedule);
         return tasks.run("Schedule remediation", () -> scheduled);
      }
      return tasks.run("Remediate entity", () -> scans.each(work, new RemediateFailure(), (leaf, key) -> {
         install(leaf, key, spec.excludedUpdateId, option);
         scans.rescan(leaf, key);
      }));
   }

   /**
    * Per host or VM under the entities (among the leaves when given), the keys of the baselines
    * that apply to it; faults when no baseline is given or none applies to anything there.
    */
   private Map<ManagedObjectReference, Set<Integer>> work(ManagedObjectReference[] entities,
         ManagedObjectReference[] leaves, int[] keys, MethodFault failure) {
      if (keys == null || keys.length == 0) {
         throw LocalClient.fault(failure, "No baseline is selected.");
      }
      Map<ManagedObjectReference, Set<Integer>> work = new LinkedHashMap<>();
      for (ManagedObjectReference entity : entities == null ? new ManagedObjectReference[0] : entities) {
         for (int key : keys) {
            BaselineInfo info = baselines.baseline(key);
            if (info == null) {
               throw LocalClient.fault(new NotFound(), "No baseline " + key);
            }
            for (ManagedObjectReference leaf : scans.leaves(entity, info.spec.attribute.targetType)) {
               if ((leaves == null || leaves.length == 0 || Arrays.asList(leaves).contains(leaf)) && scans.applying(leaf).contains(key)) {
                  work.computeIfAbsent(leaf, l -> new TreeSet<>()).add(key);
               }
            }
         }
      }
      if (work.isEmpty()) {
         throw LocalClient.fault(new NoEntities(), "The baselines " + Arrays.toString(keys) + " apply to nothing under "
               + Arrays.toString(entities));
      }
      return work;
   }

   /** The updates of the baseline the host misses, less the excluded ones. */
   private int[] selected(ManagedObjectReference host, int key, int[] excluded) {
      return IntStream.of(scans.missing(host, key)).filter(u -> excluded == null || IntStream.of(excluded).noneMatch(x -> x == u)).toArray();
   }

   private static int[] union(int[] a, int[] b) {
      return IntStream.concat(IntStream.of(a), IntStream.of(b)).distinct().sorted().toArray();
   }

   private void install(ManagedObjectReference leaf, int key, int[] excluded, VcIntegrityRemediateOption option) {
      BaselineInfo info = baselines.baseline(key);
      String component = info.spec.attribute.targetComponent;
      Map<String, Object> properties = inventory.entity(leaf).properties;
      if (info.spec instanceof HostUpgradeBaselineSpec) {
         String release = ((HostUpgradeBaselineSpec) info.spec).upgradeReleaseKey;
         seed.products.stream().filter(product -> release.equals(product.upgradeReleaseKey)).findFirst().ifPresent(product -> {
            properties.put("config.product.version", product.version);
            properties.put("summary.config.product.version", product.version);
            properties.put("config.product.build", String.valueOf(product.build));
         });
      } else if (info.spec instanceof UpgradeBaselineSpec) {
         scans.appliances.install(leaf, (UpgradeBaselineSpec) info.spec);
      } else if (baselines.updates(key) != null) {
         int[] installing = selected(leaf, key, excluded);
         seed.installed.merge(leaf.getValue(), installing, Remediation::union);
         seed.staged.computeIfPresent(leaf.getValue(),
               (id, staged) -> IntStream.of(staged).filter(u -> IntStream.of(installing).noneMatch(i -> i == u)).toArray());
      } else if (SoftwareUpdateInfo.TargetComponent.VM_TOOLS.name().equals(component)) {
         String tools = Scans.vmToolsStatus(inventory, new ManagedObjectReference[] { leaf })[0].toolsStatus;
         if (Boolean.TRUE.equals(option.toolsUpgradeOnPowerCycle)) {
            properties.put("config.tools.toolsUpgradePolicy", "upgradeAtPowerCycle");
         } else if ("guestToolsNeedUpgrade".equals(tools) || "guestToolsSupportedOld".equals(tools)) {
            properties.put("guest.toolsVersionStatus2", "guestToolsCurrent");
         }
      } else if (SoftwareUpdateInfo.TargetComponent.VM_HARDWAREVERSION.name().equals(component)) {
         BaselineManager.VmHWScanResult hw = Scans.vmHardware(inventory, new ManagedObjectReference[] { leaf })[0];
         if (hw.vmHWVersion >= 0 && hw.vmHWVersion < hw.baselineHWVersion) {
            properties.put("config.version", "vmx-" + hw.baselineHWVersion);
         }
      }
   }

   /** The scheduled task for a remediation given a time (hosts) or power-state times (VMs); null to run now. */
   private static ScheduledTaskSpec schedule(VcIntegrityRemediateOption option) {
      ScheduledTaskSpec spec = new ScheduledTaskSpec();
      GuestRemediationScheduleOption guest = option.guestScheduler;
      Calendar at = option.hostScheduler != null ? option.hostScheduler.updateHostTime : guest == null ? null
            : Stream.of(guest.powerOpOnlineTime, guest.powerOpOfflineTime, guest.powerOpSuspendedTime)
                  .filter(Objects::nonNull).min(Calendar::compareTo).orElse(null);
      if (at == null) {
         return null;
      }
      spec.name = option.hostScheduler != null ? option.hostScheduler.scheduledTaskName : guest.scheduledTaskName;
      spec.description = option.hostScheduler != null ? option.hostScheduler.scheduledTaskDescription : guest.scheduledTaskDescription;
      spec.enabled = true;
      spec.scheduler = new TaskScheduler(at, null);
      CreateTaskAction action = new CreateTaskAction();
      action.taskTypeId = "com.vmware.vcIntegrity.RemediateTask";
      spec.action = action;
      return spec;
   }

   /** For UpdateManager.remediatePrecheck: a task whose result lists the issues of the hosts under the entities. */
   ManagedObjectReference precheck(ManagedObjectReference[] entities) {
      List<ManagedObjectReference> hosts = hosts(entities);
      return tasks.run("Remediation pre-check", () -> {
         List<UpdateManager.PrecheckResult> found = new ArrayList<>();
         for (ManagedObjectReference host : hosts) {
            Check check = new Check();
            if (!scans.connected(host)) {
               found.add(issue(host, null, "HostNotConnected", "The host is not connected.", "Reconnect the host."));
               check.blocking.noOfClusterIssues++;
            } else {
               for (ManagedObjectReference vm : (ManagedObjectReference[]) inventory.property(host, "vm")) {
                  if ("poweredOn".equals(inventory.property(vm, "runtime.powerState"))) {
                     found.add(issue(host, vm, "PoweredOnVm", "The VM is powered on.",
                           "The VM is migrated or its power state changed as the remediation settings say."));
                     check.nonBlocking.noOfVMIssues++;
                  }
               }
            }
            checks.put(host.getValue(), check);
         }
         UpdateManager.PrecheckResults results = new UpdateManager.PrecheckResults();
         results.results = found.toArray(new UpdateManager.PrecheckResult[0]);
         return results;
      });
   }

   private List<ManagedObjectReference> hosts(ManagedObjectReference... entities) {
      List<ManagedObjectReference> hosts = new ArrayList<>();
      for (ManagedObjectReference entity : entities == null ? new ManagedObjectReference[0] : entities) {
         hosts.addAll(scans.leaves(entity, "HOST"));
      }
      if (hosts.isEmpty()) {
         throw LocalClient.fault(new NoEntities(), "No host under " + Arrays.toString(entities));
      }
      return hosts;
   }

   /** An issue of the host or its VM: the problem and its resolution, with the name of what they concern as argument. */
   private UpdateManager.PrecheckResult issue(ManagedObjectReference host, ManagedObjectReference vm, String problem,
         String text, String resolution) {
      UpdateManager.PrecheckResult result = new UpdateManager.PrecheckResult();
      ManagedObjectReference parent = (ManagedObjectReference) inventory.property(host, "parent");
      result.cluster = "ClusterComputeResource".equals(parent.getType()) ? inventory.entity(parent).name : null;
      result.host = inventory.entity(host).name;
      result.vm = vm == null ? null : inventory.entity(vm).name;
      result.problems = new LocalizableMessage[] { message(PRECHECK + problem, text, vm == null ? "host" : "vm", vm == null ? result.host : result.vm) };
      result.resolutions = new LocalizableMessage[] { message(PRECHECK + problem + ".Resolution", resolution, vm == null ? "host" : "vm",
            vm == null ? result.host : result.vm) };
      return result;
   }

   private static LocalizableMessage message(String key, String text, String argKey, String argValue) {
      LocalizableMessage message = new LocalizableMessage();
      message.key = key;
      message.message = text;
      KeyAnyValue arg = new KeyAnyValue();
      arg.key = argKey;
      arg.value = argValue;
      message.arg = new KeyAnyValue[] { arg };
      return message;
   }

   /** For UpdateManager.getRemediatePrecheckSummary: the issues the last precheck of each host under the entity found. */
   UpdateManager.PrecheckResultsSummary summary(ManagedObjectReference entity) {
      UpdateManager.PrecheckResultsSummary summary = new UpdateManager.PrecheckResultsSummary();
      for (ManagedObjectReference host : hosts(entity)) {
         Check check = checks.get(host.getValue());
         if (check == null) {
            continue;
         }
         if (summary.blockingIssues == null) {
            summary.blockingIssues = new UpdateManager.RemediateIssuesSummary();
            summary.nonBlockingIssues = new UpdateManager.RemediateIssuesSummary();
         }
         summary.blockingIssues.noOfClusterIssues += check.blocking.noOfClusterIssues;
         summary.blockingIssues.noOfVMIssues += check.blocking.noOfVMIssues;
         summary.nonBlockingIssues.noOfClusterIssues += check.nonBlocking.noOfClusterIssues;
         summary.nonBlockingIssues.noOfVMIssues += check.nonBlocking.noOfVMIssues;
         summary.time = summary.time == null || check.time.after(summary.time) ? check.time : summary.time;
      }
      return summary;
   }
}
