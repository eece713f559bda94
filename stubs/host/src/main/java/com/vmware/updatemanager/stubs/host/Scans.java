// Plain stand-in for the integrity server's scans and compliance: records per scanned entity and baseline.
package com.vmware.updatemanager.stubs.host;

import com.vmware.vim.binding.integrity.BaselineComplianceStatus;
import com.vmware.vim.binding.integrity.BaselineGroupComplianceStatus;
import com.vmware.vim.binding.integrity.BaselineGroupManager.BaselineGroupInfo;
import com.vmware.vim.binding.integrity.BaselineInfo;
import com.vmware.vim.binding.integrity.BaselineManager;
import com.vmware.vim.binding.integrity.ComplianceStatusManager;
import com.vmware.vim.binding.integrity.EntityToolsUpgradeOption;
import com.vmware.vim.binding.integrity.HostUpgradeBaselineSpec;
import com.vmware.vim.binding.integrity.PlatformInfo;
import com.vmware.vim.binding.integrity.SoftwareUpdateInfo;
import com.vmware.vim.binding.integrity.UpdateComplianceStatus;
import com.vmware.vim.binding.integrity.UpdateManager;
import com.vmware.vim.binding.integrity.UpgradeComplianceStatus;
import com.vmware.vim.binding.integrity.fault.NoEntities;
import com.vmware.vim.binding.integrity.fault.ScanFailure;
import com.vmware.vim.binding.integrity.va.UpgradeBaselineSpec;
import com.vmware.vim.binding.vmodl.LocalizableMessage;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.MethodFault;
import com.vmware.vim.binding.vmodl.fault.InvalidArgument;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiConsumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.IntStream;

/**
 * A scan is a task that records, for each host or VM it reaches and each baseline that applies
 * there (attached to it or above it, alone or in a group), the baseline's updates the host has
 * installed, misses (made for its version) or can't take, or for VM and host upgrades how the
 * versions compare, or for an appliance the newer upgrades its baseline selects; compliance answers from these records, Unknown where none was made.
 * A host or VM that isn't connected keeps its records and fails the task, after the others are done.
 */
final class Scans {

   /** What a scan found for one entity and baseline. */
   private static final class Record {
      String status;
      int[] installed = new int[0];
      int[] missing = new int[0];
      int[] notApplicable = new int[0];
      String reason;
      Calendar time = Calendar.getInstance();
   }

   private static final String[] ORDER = { "NotCompliant", "Incompatible", "Unknown", "Compliant" };

   private final Inventory inventory;
   private final IntegrityServer.Seed seed;
   private final Baselines baselines;
   private final Tasks tasks;
   /** The appliances, for appliance upgrade baselines. */
   VirtualAppliances appliances;
   /** Entity id to baseline key to the last scan's record. */
   private final Map<String, Map<Integer, Record>> records = new ConcurrentHashMap<>();
   private final Map<String, Object> collectors = new ConcurrentHashMap<>();
   private final AtomicInteger collectorIds = new AtomicInteger();

   Scans(Inventory inventory, IntegrityServer.Seed seed, Baselines baselines, Tasks tasks) {
      this.inventory = inventory;
      this.seed = seed;
      this.baselines = baselines;
      this.tasks = tasks;
   }

   /** The collector behind a reference; null when there is none. */
   Object collector(ManagedObjectReference ref) {
      return "DetailedComplianceStatusCollector".equals(ref.getType()) ? collectors.get(ref.getValue()) : null;
   }

   /** The hosts (targetType HOST) or VMs (VM) that are or lie under the entity. */
   List<ManagedObjectReference> leaves(ManagedObjectReference entity, String targetType) {
      String type = "HOST".equals(targetType) ? "HostSystem" : "VM".equals(targetType) || "VA".equals(targetType) ? "VirtualMachine" : "VirtualApp";
      if (type.equals(inventory.entity(entity).type)) {
         return List.of(entity);
      }
      Object within = "VirtualApp".equals(type) ? null : inventory.property(entity, "HostSystem".equals(type) ? "host" : "vm");
      return within == null ? List.of() : List.of((ManagedObjectReference[]) within);
   }

   /** The baselines that apply to a host or VM: attached to it or above it, alone or in a group. */
   Set<Integer> applying(ManagedObjectReference leaf) {
      Set<Integer> keys = new TreeSet<>();
      baselines.attached(leaf, true, false, true).values().forEach(keys::addAll);
      return keys;
   }

   private Record record(ManagedObjectReference leaf, int key) {
      return records.getOrDefault(leaf.getValue(), Map.of()).get(key);
   }

   private static String worst(String a, String b) {
      return Arrays.asList(ORDER).indexOf(a) <= Arrays.asList(ORDER).indexOf(b) ? a : b;
   }

   /** Each leaf under the entity that the baseline applies to, with its recorded status. */
   private Map<ManagedObjectReference, String> statuses(ManagedObjectReference entity, int key) {
      Map<ManagedObjectReference, String> result = new LinkedHashMap<>();
      BaselineInfo info = baselines.baseline(key);
      if (info != null) {
         for (ManagedObjectReference leaf : leaves(entity, info.spec.attribute.targetType)) {
            if (applying(leaf).contains(key)) {
               Record record = record(leaf, key);
               result.put(leaf, record == null ? "Unknown" : record.status);
            }
         }
      }
      return result;
   }

   /** The worst status of the baseline over the entity; Unknown where it applies to nothing scanned. */
   private String status(ManagedObjectReference entity, int key) {
      return statuses(entity, key).values().stream().reduce(Scans::worst).orElse("Unknown");
   }

   private String groupStatus(ManagedObjectReference entity, int group) {
      return IntStream.of(baselines.group(group).baseline).mapToObj(key -> status(entity, key))
            .reduce(Scans::worst).orElse("Unknown");
   }

   private static ComplianceStatusManager.EntityComplianceCountsSummary counts(Iterable<String> statuses) {
      ComplianceStatusManager.EntityComplianceCountsSummary summary = new ComplianceStatusManager.EntityComplianceCountsSummary();
      for (String status : statuses) {
         switch (status) {
            case "Compliant": summary.compliantEntities++; break;
            case "NotCompliant": summary.notCompliantEntities++; break;
            case "Incompatible": summary.inCompatibleEntities++; break;
            default: summary.unknownEntities++;
         }
      }
      return summary;
   }

   /** Scans the hosts and VMs the spec's scan types reach under the entities: one task. */
   ManagedObjectReference scan(ManagedObjectReference[] entities, UpdateManager.ScanSpec spec) {
      Map<ManagedObjectReference, Set<Integer>> work = new LinkedHashMap<>();
      boolean reached = false;
      for (ManagedObjectReference entity : entities) {
         inventory.entity(entity);
         for (UpdateManager.ScanType scanType : spec.scanTypes) {
            boolean host = SoftwareUpdateInfo.TargetComponent.HOST_GENERAL.name().equals(scanType.targetComponent);
            for (ManagedObjectReference leaf : leaves(entity, host ? "HOST" : "VM")) {
               reached = true;
               for (int key : applying(leaf)) {
                  if (scans(baselines.baseline(key), scanType, host)) {
                     work.computeIfAbsent(leaf, l -> new TreeSet<>()).add(key);
                  }
               }
            }
         }
      }
      if (!reached) {
         throw LocalClient.fault(new NoEntities(), "Nothing to scan under " + Arrays.toString(entities));
      }
      return tasks.run("Scan entity", () -> each(work, new ScanFailure(), this::rescan));
   }

   /** Does the work on each connected host or VM; then fails, naming those that are not connected. */
   synchronized Object each(Map<ManagedObjectReference, Set<Integer>> work, MethodFault failure,
         BiConsumer<ManagedObjectReference, Integer> action) {
      List<String> skipped = new ArrayList<>();
      work.forEach((leaf, keys) -> {
         if (connected(leaf)) {
            keys.forEach(key -> action.accept(leaf, key));
         } else {
            skipped.add(inventory.entity(leaf).name);
         }
      });
      if (!skipped.isEmpty()) {
         throw LocalClient.fault(failure, "Not connected: " + String.join(", ", skipped));
      }
      return null;
   }

   boolean connected(ManagedObjectReference leaf) {
      Object state = inventory.property(leaf, "runtime.connectionState");
      return state == null || "connected".equals(state.toString());
   }

   /** The updates of the update baseline that the host misses now. */
   int[] missing(ManagedObjectReference host, int key) {
      return evaluate(host, key).missing;
   }

   /** Records what a scan of the host or VM with the baseline finds now (after a remediation). */
   void rescan(ManagedObjectReference leaf, int key) {
      records.computeIfAbsent(leaf.getValue(), id -> new ConcurrentHashMap<>()).put(key, evaluate(leaf, key));
   }

   /** Those of the missing updates that are (or, when not staged, are not) staged on the host. */
   private int[] staged(ManagedObjectReference host, int[] missing, boolean staged) {
      int[] keys = seed.staged.getOrDefault(host.getValue(), new int[0]);
      return IntStream.of(missing).filter(u -> IntStream.of(keys).anyMatch(k -> k == u) == staged).toArray();
   }

   private static boolean scans(BaselineInfo info, UpdateManager.ScanType scanType, boolean host) {
      String type = info.spec.attribute.type;
      return host ? "HOST".equals(info.spec.attribute.targetType)
            && ("Patch".equals(scanType.type) ? !"Upgrade".equals(type) : scanType.type.equals(type))
            : scanType.targetComponent.equals(info.spec.attribute.targetComponent);
   }

   private Record evaluate(ManagedObjectReference leaf, int key) {
      BaselineInfo info = baselines.baseline(key);
      Record record = new Record();
      int[] updates = baselines.updates(key);
      if (updates != null) {
         String version = (String) inventory.property(leaf, "config.product.version");
         int[] installed = seed.installed.getOrDefault(leaf.getValue(), new int[0]);
         record.installed = IntStream.of(updates).filter(u -> IntStream.of(installed).anyMatch(i -> i == u)).toArray();
         record.missing = IntStream.of(updates).filter(u -> IntStream.of(record.installed).noneMatch(i -> i == u))
               .filter(u -> seed.updates.stream().anyMatch(s -> s.key == u && madeFor(s, version))).toArray();
         record.notApplicable = IntStream.of(updates).filter(u -> IntStream.of(record.installed).noneMatch(i -> i == u)
               && IntStream.of(record.missing).noneMatch(m -> m == u)).toArray();
         record.status = record.missing.length == 0 ? "Compliant" : "NotCompliant";
      } else if (info.spec instanceof UpgradeBaselineSpec) {
         record.missing = appliances.upgrades(leaf, (UpgradeBaselineSpec) info.spec);
         record.status = !appliances.IsVirtualAppliance(leaf) ? "Incompatible" : record.missing.length == 0 ? "Compliant" : "NotCompliant";
      } else if (info.spec instanceof HostUpgradeBaselineSpec) {
         HostUpgradeBaselineSpec spec = (HostUpgradeBaselineSpec) info.spec;
         Matcher target = Pattern.compile("\\d+(\\.\\d+)+").matcher(spec.upgradeToVersion == null || spec.upgradeToVersion.isEmpty()
               ? String.valueOf(spec.upgradeReleaseKey) : spec.upgradeToVersion);
         String version = (String) inventory.property(leaf, "config.product.version");
         record.status = !target.find() || version == null ? "Unknown"
               : compare(version, target.group()) < 0 ? "NotCompliant" : "Compliant";
         record.reason = "Host version " + version + ", upgrade release " + spec.upgradeReleaseKey + ": " + record.status;
      } else {
         record.status = vmStatus(leaf, info.spec.attribute.targetComponent);
      }
      return record;
   }

   private static boolean madeFor(SoftwareUpdateInfo update, String version) {
      return update.os != null && Arrays.stream(update.os).map(PlatformInfo::getVersion).anyMatch(v -> v.equals(version));
   }

   static int compare(String a, String b) {
      String[] x = a.split("\\."), y = b.split("\\.");
      for (int i = 0; i < Math.max(x.length, y.length); i++) {
         int d = Integer.compare(i < x.length ? Integer.parseInt(x[i]) : 0, i < y.length ? Integer.parseInt(y[i]) : 0);
         if (d != 0) {
            return d;
         }
      }
      return 0;
   }

   /** A VM's compliance with the tools or hardware upgrade baseline, from the inventory data. */
   private String vmStatus(ManagedObjectReference vm, String component) {
      if (SoftwareUpdateInfo.TargetComponent.VM_HARDWAREVERSION.name().equals(component)) {
         BaselineManager.VmHWScanResult hw = vmHardware(inventory, new ManagedObjectReference[] { vm })[0];
         return hw.vmHWVersion < 0 || hw.baselineHWVersion < 0 ? "Unknown"
               : hw.vmHWVersion < hw.baselineHWVersion ? "NotCompliant" : "Compliant";
      }
      String tools = vmToolsStatus(inventory, new ManagedObjectReference[] { vm })[0].toolsStatus;
      if (tools == null) {
         return "Unknown";
      }
      switch (tools) {
         case "guestToolsCurrent": case "guestToolsSupportedNew": return "Compliant";
         case "guestToolsNeedUpgrade": case "guestToolsSupportedOld": return "NotCompliant";
         default: return "Incompatible";
      }
   }

   private static List<ManagedObjectReference> vms(Inventory inventory, ManagedObjectReference[] entities) {
      List<ManagedObjectReference> vms = new ArrayList<>();
      for (ManagedObjectReference entity : entities) {
         if ("VirtualMachine".equals(inventory.entity(entity).type)) {
            vms.add(entity);
         } else {
            vms.addAll(List.of((ManagedObjectReference[]) inventory.property(entity, "vm")));
         }
      }
      return vms;
   }

   /** For BaselineManager.queryVMToolsStatus: each VM's tools status as the inventory has it. */
   static BaselineManager.VmToolsStatus[] vmToolsStatus(Inventory inventory, ManagedObjectReference[] entities) {
      return vms(inventory, entities).stream().map(vm -> {
         BaselineManager.VmToolsStatus status = new BaselineManager.VmToolsStatus();
         status.vm = vm;
         status.toolsStatus = (String) inventory.property(vm, "guest.toolsVersionStatus2");
         return status;
      }).toArray(BaselineManager.VmToolsStatus[]::new);
   }

   /**
    * For BaselineManager.queryVMHWScanResult: each VM's hardware version and that of its host
    * (-1 when unknown).
    */
   static BaselineManager.VmHWScanResult[] vmHardware(Inventory inventory, ManagedObjectReference[] entities) {
      return vms(inventory, entities).stream().map(vm -> {
         BaselineManager.VmHWScanResult result = new BaselineManager.VmHWScanResult();
         result.vm = vm;
         Object version = inventory.property(vm, "config.version");
         result.vmHWVersion = version == null ? -1 : Integer.parseInt(((String) version).replaceAll("\\D", ""));
         ManagedObjectReference host = inventory.ref(inventory.entity(vm).host);
         Object hostVersion = host == null ? null : inventory.property(host, "defaultVmHardwareVersion");
         result.baselineHWVersion = hostVersion == null ? -1 : ((Number) hostVersion).intValue();
         return result;
      }).toArray(BaselineManager.VmHWScanResult[]::new);
   }

   /** For UpdateManager.configureToolsUpgradeOption: sets the VMs' tools upgrade policy, as a task. */
   ManagedObjectReference configureToolsUpgradeOption(ManagedObjectReference[] entities, UpdateManager.RemediationSpec spec) {
      if (entities == null || entities.length == 0) {
         throw LocalClient.fault(new NoEntities(), "No entities.");
      }
      EntityToolsUpgradeOption[] options = spec.option == null || spec.option.entityToolsUpgradeOption == null
            ? new EntityToolsUpgradeOption[0] : spec.option.entityToolsUpgradeOption;
      for (EntityToolsUpgradeOption option : options) {
         if (!"VirtualMachine".equals(inventory.entity(option.entity).type)) {
            throw LocalClient.fault(new InvalidArgument(), "Not a VM: " + option.entity);
         }
      }
      return tasks.run("Configure tools upgrade option", () -> {
         for (EntityToolsUpgradeOption option : options) {
            inventory.entity(option.entity).properties.put("config.tools.toolsUpgradePolicy",
                  Boolean.TRUE.equals(option.toolsUpgradeOnPowerCycle) ? "upgradeAtPowerCycle" : "manual");
         }
         return null;
      });
   }

   /** The ComplianceStatusManager. */
   final class Compliance {
      public BaselineComplianceStatus[] queryBaselineComplianceStatus(ManagedObjectReference entity) {
         inventory.entity(entity);
         Set<Integer> keys = new TreeSet<>();
         baselines.attached(entity, true, true, true).values().forEach(keys::addAll);
         return keys.stream().map(key -> {
            BaselineComplianceStatus status = new BaselineComplianceStatus();
            status.key = key;
            status.status = status(entity, key);
            return status;
         }).toArray(BaselineComplianceStatus[]::new);
      }

      public BaselineGroupComplianceStatus[] queryBaselineGroupComplianceStatus(ManagedObjectReference entity) {
         inventory.entity(entity);
         Set<Integer> keys = new TreeSet<>();
         baselines.attachedGroups(entity, true, true).values().forEach(keys::addAll);
         return keys.stream().map(key -> {
            BaselineGroupComplianceStatus status = new BaselineGroupComplianceStatus();
            status.key = key;
            status.status = groupStatus(entity, key);
            return status;
         }).toArray(BaselineGroupComplianceStatus[]::new);
      }

      /** Per host or VM under the entity and baseline that applies there; counted by their worst status. */
      public ComplianceStatusManager.EntityBaselinesComplianceSummary queryEntityComplianceStatus(
            ManagedObjectReference entity, int[] baselineKeys) {
         inventory.entity(entity);
         List<ComplianceStatusManager.EntityBaselinesCompliance> entries = new ArrayList<>();
         Map<ManagedObjectReference, String> worst = new LinkedHashMap<>();
         for (int key : baselineKeys) {
            statuses(entity, key).forEach((leaf, status) -> {
               ComplianceStatusManager.EntityBaselinesCompliance entry = new ComplianceStatusManager.EntityBaselinesCompliance();
               entry.entity = leaf;
               entry.baseline = key;
               entry.status = status;
               Record record = record(leaf, key);
               entry.lastScanTime = record == null ? null : (Calendar) record.time.clone();
               entries.add(entry);
               worst.merge(leaf, status, Scans::worst);
            });
         }
         ComplianceStatusManager.EntityBaselinesComplianceSummary summary = new ComplianceStatusManager.EntityBaselinesComplianceSummary();
         summary.baselinesComplianceStatus = entries.toArray(new ComplianceStatusManager.EntityBaselinesCompliance[0]);
         summary.summary = counts(worst.values());
         return summary;
      }

      /**
       * Per host or VM under the entity and status among the given ones: the baselines it has that
       * status with, and what they miss (updates of patch and extension baselines, upgrades).
       */
      public ComplianceStatusManager.EntityStatusSummary queryBaselineStatus(ManagedObjectReference entity,
            String[] statuses, int[] baselineKeys) {
         inventory.entity(entity);
         Map<ManagedObjectReference, Map<String, List<Integer>>> found = new LinkedHashMap<>();
         for (int key : baselineKeys) {
            statuses(entity, key).forEach((leaf, status) -> {
               if (Arrays.asList(statuses).contains(status)) {
                  found.computeIfAbsent(leaf, l -> new LinkedHashMap<>()).computeIfAbsent(status, s -> new ArrayList<>()).add(key);
               }
            });
         }
         List<ComplianceStatusManager.EntityComplianceStatus> result = new ArrayList<>();
         found.forEach((leaf, byStatus) -> byStatus.forEach((status, keys) -> {
            ComplianceStatusManager.EntityComplianceStatus entry = new ComplianceStatusManager.EntityComplianceStatus();
            entry.entity = leaf;
            entry.baseline = keys.stream().mapToInt(Integer::intValue).toArray();
            ComplianceStatusManager.UpdateStatusSummary summary = new ComplianceStatusManager.UpdateStatusSummary();
            summary.status = status;
            summary.patchCount = summary.extensionCount = summary.upgradeCount = 0;
            summary.stagedPatchCount = summary.stagedExtensionCount = summary.stagedUpgradeCount = 0;
            for (int key : keys) {
               Record record = record(leaf, key);
               String type = baselines.baseline(key).spec.attribute.type;
               int missing = record == null ? 0 : "Upgrade".equals(type) ? ("NotCompliant".equals(record.status) ? 1 : 0) : record.missing.length;
               int staged = record == null || "Upgrade".equals(type) ? 0 : staged(leaf, record.missing, true).length;
               if ("Patch".equals(type)) {
                  summary.patchCount += missing - staged;
                  summary.stagedPatchCount += staged;
               } else if ("Extension".equals(type)) {
                  summary.extensionCount += missing - staged;
                  summary.stagedExtensionCount += staged;
               } else {
                  summary.upgradeCount += missing;
               }
               if (record != null && (entry.lastScanTime == null || record.time.after(entry.lastScanTime))) {
                  entry.lastScanTime = (Calendar) record.time.clone();
               }
            }
            entry.updateStatus = new ComplianceStatusManager.UpdateStatusSummary[] { summary };
            result.add(entry);
         }));
         ComplianceStatusManager.EntityStatusSummary summary = new ComplianceStatusManager.EntityStatusSummary();
         summary.entityStatus = result.toArray(new ComplianceStatusManager.EntityComplianceStatus[0]);
         return summary;
      }

      public ComplianceStatusManager.EntityComplianceCountsPerBlOrBlGroup[] queryEntityComplianceCounts(
            ManagedObjectReference entity, int[] baselineKeys, int[] baselineGroupKeys) {
         inventory.entity(entity);
         List<ComplianceStatusManager.EntityComplianceCountsPerBlOrBlGroup> result = new ArrayList<>();
         for (int key : baselineKeys) {
            result.add(countsOf(key, true, statuses(entity, key).values()));
         }
         for (int group : baselineGroupKeys) {
            BaselineGroupInfo info = baselines.group(group);
            if (info == null) {
               continue;
            }
            Map<ManagedObjectReference, String> worst = new LinkedHashMap<>();
            IntStream.of(info.baseline).forEach(key -> statuses(entity, key).forEach((leaf, s) -> worst.merge(leaf, s, Scans::worst)));
            result.add(countsOf(group, false, worst.values()));
         }
         return result.toArray(new ComplianceStatusManager.EntityComplianceCountsPerBlOrBlGroup[0]);
      }

      private ComplianceStatusManager.EntityComplianceCountsPerBlOrBlGroup countsOf(int id, boolean single, Iterable<String> statuses) {
         ComplianceStatusManager.EntityComplianceCountsPerBlOrBlGroup counts = new ComplianceStatusManager.EntityComplianceCountsPerBlOrBlGroup();
         counts.id = id;
         counts.isSingleBaseline = single;
         counts.summary = Scans.counts(statuses);
         return counts;
      }

      /**
       * Without baselines, for a host: the updates it has installed and those for its version it
       * misses. With baselines: per baseline, per host under the entity, its updates as the last
       * scan found them (all Unknown before a scan).
       */
      public ComplianceStatusManager.BaselineUpdateStatus[] queryUpdateStatus(ManagedObjectReference entity,
            int[] baselineKeys) {
         if (baselineKeys == null || baselineKeys.length == 0) {
            if (!"HostSystem".equals(entity.getType())) {
               throw LocalClient.fault(new com.vmware.vim.binding.vim.fault.NotFound(), "Not found: " + entity);
            }
            String version = (String) inventory.property(entity, "config.product.version");
            int[] installed = seed.installed.getOrDefault(entity.getValue(), new int[0]);
            ComplianceStatusManager.UpdateCompliantStatus status = new ComplianceStatusManager.UpdateCompliantStatus();
            status.key = entity;
            status.installedUpdate = installed.clone();
            status.missingUpdate = seed.updates.stream()
                  .filter(info -> Arrays.stream(installed).noneMatch(key -> key == info.key))
                  .filter(info -> madeFor(info, version))
                  .mapToInt(SoftwareUpdateInfo::getKey).toArray();
            ComplianceStatusManager.BaselineUpdateStatus result = new ComplianceStatusManager.BaselineUpdateStatus();
            result.updateStatus = new ComplianceStatusManager.UpdateCompliantStatus[] { status };
            return new ComplianceStatusManager.BaselineUpdateStatus[] { result };
         }
         inventory.entity(entity);
         return IntStream.of(baselineKeys).filter(key -> baselines.updates(key) != null).mapToObj(key -> {
            ComplianceStatusManager.BaselineUpdateStatus result = new ComplianceStatusManager.BaselineUpdateStatus();
            result.baselineId = key;
            result.updateStatus = leaves(entity, "HOST").stream().map(host -> {
               ComplianceStatusManager.UpdateCompliantStatus status = new ComplianceStatusManager.UpdateCompliantStatus();
               status.key = host;
               Record record = record(host, key);
               if (record == null) {
                  status.UnknownUpdate = baselines.updates(key);
               } else {
                  status.installedUpdate = record.installed.clone();
                  status.missingUpdate = staged(host, record.missing, false);
                  status.stagedUpdate = staged(host, record.missing, true);
                  status.notApplicableUpdate = record.notApplicable.clone();
               }
               return status;
            }).toArray(ComplianceStatusManager.UpdateCompliantStatus[]::new);
            return result;
         }).toArray(ComplianceStatusManager.BaselineUpdateStatus[]::new);
      }

      /**
       * A collector of the entity's detailed compliance with the first baseline of the spec: per
       * update for an update baseline, the reason of its status for an upgrade baseline.
       */
      public ManagedObjectReference getUpdateComplianceStatus(ManagedObjectReference entity,
            ComplianceStatusManager.DetailedComplianceStatusSpec spec) {
         inventory.entity(entity);
         int key = spec.baseline == null || spec.baseline.length == 0 ? -1 : spec.baseline[0];
         BaselineInfo info = baselines.baseline(key);
         if (info == null) {
            throw LocalClient.fault(new com.vmware.vim.binding.vim.fault.NotFound(), "No baseline " + key);
         }
         String id = "collector-" + collectorIds.incrementAndGet();
         Record record = record(entity, key);
         int[] updates = !(info.spec instanceof UpgradeBaselineSpec) ? baselines.updates(key)
               : record == null ? new int[0] : record.missing;
         if (updates == null) {
            UpgradeComplianceStatus status = new UpgradeComplianceStatus();
            LocalizableMessage reason = new LocalizableMessage();
            reason.key = "com.vmware.vcIntegrity.UpgradeCompliance." + (record == null ? "NotScanned" : record.status);
            reason.message = record == null ? "Not scanned." : record.reason != null ? record.reason : record.status;
            status.reason = new LocalizableMessage[] { reason };
            collectors.put(id, new Collector(id, new UpgradeComplianceStatus[] { status }));
         } else {
            collectors.put(id, new Collector(id, IntStream.of(updates).mapToObj(update -> {
               UpdateComplianceStatus status = new UpdateComplianceStatus();
               status.key = update;
               status.status = record == null ? "Unknown" : IntStream.of(record.installed).anyMatch(u -> u == update) ? "Installed"
                     : IntStream.of(record.missing).anyMatch(u -> u == update) ? "Missing" : "NotApplicable";
               return status;
            }).toArray(UpdateComplianceStatus[]::new)));
         }
         return new ManagedObjectReference("DetailedComplianceStatusCollector", id);
      }
   }

   /** A collector of update or upgrade compliance (its status array is of the one or the other); removing it drops it. */
   final class Collector {
      private final String id;
      private final Object[] status;

      Collector(String id, Object[] status) {
         this.id = id;
         this.status = status;
      }

      public Object[] getStatus() {
         return status;
      }

      public void remove() {
         collectors.remove(id);
      }
   }
}
