// Plain stand-in for the integrity server's baselines, baseline groups and their attachments, reached through LocalClient.
package com.vmware.updatemanager.stubs.host;

import com.vmware.vim.binding.integrity.BaselineAttribute;
import com.vmware.vim.binding.integrity.BaselineGroupManager.BaselineGroupInfo;
import com.vmware.vim.binding.integrity.BaselineGroupManager.BaselineGroupSpec;
import com.vmware.vim.binding.integrity.BaselineInfo;
import com.vmware.vim.binding.integrity.BaselineManager;
import com.vmware.vim.binding.integrity.BaselineSoftwareUpdates;
import com.vmware.vim.binding.integrity.BaselineSpec;
import com.vmware.vim.binding.integrity.HostUpgradeBaselineInfo;
import com.vmware.vim.binding.integrity.HostUpgradeBaselineSpec;
import com.vmware.vim.binding.integrity.SoftwareUpdateInfo;
import com.vmware.vim.binding.integrity.UpdateBaselineInfo;
import com.vmware.vim.binding.integrity.UpdateBaselineSpec;
import com.vmware.vim.binding.integrity.UpdateManager;
import com.vmware.vim.binding.integrity.UpgradeBaselineSpec;
import com.vmware.vim.binding.integrity.fault.InvalidObjectName;
import com.vmware.vim.binding.integrity.fault.ReadOnlyObject;
import com.vmware.vim.binding.vim.fault.AlreadyExists;
import com.vmware.vim.binding.vim.fault.NotFound;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fault.InvalidArgument;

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
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.IntStream;

/**
 * Baselines (built in: two dynamic host patch baselines and the VM hardware and tools upgrade
 * baselines; then what is created), baseline groups and the inventory objects each is attached
 * to. An attachment holds for the object and what lies under it. Names are unique ignoring case;
 * built-in baselines can't be changed or deleted. Callers get copies, never the held objects.
 */
final class Baselines {

   /** A baseline as held. */
   private static final class Baseline {
      BaselineSpec spec;
      boolean builtin;
      Calendar lastUpdateTime = Calendar.getInstance();
      final Set<String> entities = ConcurrentHashMap.newKeySet();
   }

   /** A baseline group as held. */
   private static final class Group {
      BaselineGroupInfo info;
      final Set<String> entities = ConcurrentHashMap.newKeySet();
   }

   private final Inventory inventory;
   private final IntegrityServer.Seed seed;
   private final Map<Integer, Baseline> baselines = new ConcurrentSkipListMap<>();
   private final Map<Integer, Group> groups = new ConcurrentSkipListMap<>();
   private final AtomicInteger nextKey = new AtomicInteger(1);
   final Manager manager = new Manager();
   final GroupManager groupManager = new GroupManager();
   /** The scans, for the updates of a baseline that an entity misses. */
   Scans scans;

   Baselines(Inventory inventory, IntegrityServer.Seed seed) {
      this.inventory = inventory;
      this.seed = seed;
      builtin(patches("Critical host patches", "Critical"), "HOST", "Patch");
      builtin(patches("Non-critical host patches", "Low", "Moderate", "Important"), "HOST", "Patch");
      builtin(spec(new UpgradeBaselineSpec(), "VM hardware upgrade to match host"), "VM", "Upgrade").attribute.targetComponent =
            SoftwareUpdateInfo.TargetComponent.VM_HARDWAREVERSION.name();
      builtin(spec(new UpgradeBaselineSpec(), "VM tools upgrade to match host"), "VM", "Upgrade").attribute.targetComponent =
            SoftwareUpdateInfo.TargetComponent.VM_TOOLS.name();
   }

   private static UpdateBaselineSpec patches(String name, String... severities) {
      UpdateBaselineSpec spec = spec(new UpdateBaselineSpec(), name);
      spec.updates = new BaselineSoftwareUpdates();
      spec.updates.query = new UpdateManager.SearchSpec();
      spec.updates.query.severity = severities;
      return spec;
   }

   private static <T extends BaselineSpec> T spec(T spec, String name) {
      spec.name = name;
      spec.description = name;
      return spec;
   }

   private BaselineSpec builtin(BaselineSpec spec, String targetType, String type) {
      spec.attribute = new BaselineAttribute();
      spec.attribute.targetType = targetType;
      spec.attribute.type = type;
      spec.attribute.targetComponent = SoftwareUpdateInfo.TargetComponent.HOST_GENERAL.name();
      Baseline baseline = new Baseline();
      baseline.spec = spec;
      baseline.builtin = true;
      baselines.put(nextKey.getAndIncrement(), baseline);
      return spec;
   }

   /** A copy of the baseline; null when there is none. */
   BaselineInfo baseline(int key) {
      Baseline baseline = baselines.get(key);
      if (baseline == null) {
         return null;
      }
      BaselineInfo info = baseline.spec instanceof UpdateBaselineSpec ? new UpdateBaselineInfo()
            : baseline.spec instanceof HostUpgradeBaselineSpec ? new HostUpgradeBaselineInfo() : new BaselineInfo();
      info.key = key;
      info.spec = Inventory.copy(baseline.spec);
      info.builtin = baseline.builtin;
      info.lastUpdateTime = (Calendar) baseline.lastUpdateTime.clone();
      info.contentType = "STATIC";
      if (info instanceof UpdateBaselineInfo) {
         BaselineSoftwareUpdates updates = ((UpdateBaselineSpec) info.spec).updates;
         info.contentType = updates.query == null ? "STATIC" : updates.updateId == null || updates.updateId.length == 0 ? "DYNAMIC" : "BOTH";
         ((UpdateBaselineInfo) info).numberOfUpdates = updates(key).length;
      }
      return info;
   }

   /** A copy of the group; null when there is none. */
   BaselineGroupInfo group(int key) {
      Group group = groups.get(key);
      return group == null ? null : Inventory.copy(group.info);
   }

   /**
    * The keys of the seeded updates of an update baseline: those it names and those of its kind
    * (patches or extensions) its query finds, less those it excludes; null for other baselines.
    */
   int[] updates(int key) {
      Baseline baseline = baselines.get(key);
      if (baseline == null || !(baseline.spec instanceof UpdateBaselineSpec)) {
         return null;
      }
      BaselineSoftwareUpdates updates = ((UpdateBaselineSpec) baseline.spec).updates;
      return seed.updates.stream().filter(info -> has(updates.updateId, info.key)
            || updates.query != null && Patches.matches(updates.query, info) && Objects.equals(baseline.spec.attribute.type, info.bundleType)
                  && !has(updates.excludedUpdateId, info.key))
            .mapToInt(SoftwareUpdateInfo::getKey).toArray();
   }

   private static boolean has(int[] keys, int key) {
      return keys != null && IntStream.of(keys).anyMatch(k -> k == key);
   }

   /**
    * Inventory object id to the keys of the baselines attached to it that concern the entity:
    * attached to the entity itself, to what lies above it (inherit), under it (children), and
    * the baselines of the groups attached there (groups).
    */
   Map<String, Set<Integer>> attached(ManagedObjectReference entity, boolean inherit, boolean children, boolean groups) {
      Map<String, Set<Integer>> result = new LinkedHashMap<>();
      baselines.forEach((key, baseline) -> baseline.entities.stream().filter(id -> concerns(entity, id, inherit, children))
            .forEach(id -> result.computeIfAbsent(id, i -> new TreeSet<>()).add(key)));
      if (groups) {
         attachedGroups(entity, inherit, children).forEach((id, keys) -> keys
               .forEach(key -> IntStream.of(this.groups.get(key).info.baseline).forEach(result.computeIfAbsent(id, i -> new TreeSet<>())::add)));
      }
      return result;
   }

   /** Inventory object id to the keys of the groups attached to it that concern the entity. */
   Map<String, Set<Integer>> attachedGroups(ManagedObjectReference entity, boolean inherit, boolean children) {
      Map<String, Set<Integer>> result = new LinkedHashMap<>();
      groups.forEach((key, group) -> group.entities.stream().filter(id -> concerns(entity, id, inherit, children))
            .forEach(id -> result.computeIfAbsent(id, i -> new TreeSet<>()).add(key)));
      return result;
   }

   private boolean concerns(ManagedObjectReference entity, String id, boolean inherit, boolean children) {
      return id.equals(entity.getValue()) || inherit && lineage(entity.getValue()).contains(id)
            || children && lineage(id).contains(entity.getValue());
   }

   /** The ids of the object and of those above it. */
   private List<String> lineage(String id) {
      List<String> ids = new ArrayList<>();
      for (ManagedObjectReference ref = inventory.ref(id); ref != null; ref = (ManagedObjectReference) inventory.property(ref, "parent")) {
         ids.add(ref.getValue());
      }
      return ids;
   }

   private ManagedObjectReference[] refs(Set<String> ids) {
      return ids.stream().map(inventory::ref).toArray(ManagedObjectReference[]::new);
   }

   private static int[] keys(Set<Integer> keys) {
      return keys.stream().mapToInt(Integer::intValue).toArray();
   }

   private static void checkName(String name, String kind, int key, Map<Integer, String> names) {
      if (name == null || name.trim().isEmpty()) {
         throw LocalClient.fault(new InvalidObjectName(), "The " + kind + " name is empty.");
      }
      if (names.entrySet().stream().anyMatch(e -> e.getKey() != key && e.getValue().equalsIgnoreCase(name))) {
         throw LocalClient.fault(new AlreadyExists(), "A " + kind + " named " + name + " already exists.");
      }
   }

   private static NotFound notFound(String kind, int key) {
      return LocalClient.fault(new NotFound(), "No " + kind + " with key " + key + ".");
   }

   private Baseline existing(int key) {
      Baseline baseline = baselines.get(key);
      if (baseline == null) {
         throw notFound("baseline", key);
      }
      return baseline;
   }

   private Group existingGroup(int key) {
      Group group = groups.get(key);
      if (group == null) {
         throw notFound("baseline group", key);
      }
      return group;
   }

   /** Checks the name of a new or changed baseline and what it names; returns a copy of the spec. */
   private BaselineSpec checked(BaselineSpec spec, int key) {
      Map<Integer, String> names = new LinkedHashMap<>();
      baselines.forEach((k, baseline) -> names.put(k, baseline.spec.name));
      checkName(spec.name, "baseline", key, names);
      if (spec instanceof UpdateBaselineSpec && ((UpdateBaselineSpec) spec).updates != null) {
         int[] ids = ((UpdateBaselineSpec) spec).updates.updateId;
         for (int id : ids == null ? new int[0] : ids) {
            if (seed.updates.stream().noneMatch(info -> info.key == id)) {
               throw LocalClient.fault(new InvalidArgument(), "No update with key " + id + ".");
            }
         }
      } else if (spec instanceof HostUpgradeBaselineSpec && seed.releases.stream()
            .noneMatch(release -> release.key.equals(((HostUpgradeBaselineSpec) spec).upgradeReleaseKey))) {
         throw LocalClient.fault(new InvalidArgument(), "No upgrade release " + ((HostUpgradeBaselineSpec) spec).upgradeReleaseKey + ".");
      } else if (!(spec instanceof HostUpgradeBaselineSpec || spec instanceof com.vmware.vim.binding.integrity.va.UpgradeBaselineSpec)) {
         throw LocalClient.fault(new InvalidArgument(), "A baseline needs its updates, its upgrade release or its appliance upgrades.");
      }
      if (spec.attribute != null && ("VA".equals(spec.attribute.targetType) || "HOST".equals(spec.attribute.targetType))) {
         spec.attribute.targetComponent = SoftwareUpdateInfo.TargetComponent.valueOf(spec.attribute.targetType + "_GENERAL").name();
      }
      return Inventory.copy(spec);
   }

   /** Checks the name of a new or changed group and its baselines; returns a copy with sorted baselines. */
   private BaselineGroupInfo checked(BaselineGroupSpec spec, int key) {
      Map<Integer, String> names = new LinkedHashMap<>();
      groups.forEach((k, group) -> names.put(k, group.info.name));
      checkName(spec.name, "baseline group", key, names);
      BaselineGroupInfo info = Inventory.mapper().convertValue(spec, BaselineGroupInfo.class);
      info.baseline = spec.baseline == null ? new int[0] : IntStream.of(spec.baseline).sorted().toArray();
      IntStream.of(info.baseline).forEach(this::existing);
      info.key = key;
      info.lastUpdateTime = Calendar.getInstance();
      return info;
   }

   /** The BaselineManager. */
   final class Manager {
      public BaselineInfo[] getBaseline() {
         return baselines.keySet().stream().map(Baselines.this::baseline).toArray(BaselineInfo[]::new);
      }

      /** The known baselines among the keys. */
      public BaselineInfo[] get(int[] keys) {
         return IntStream.of(keys).mapToObj(Baselines.this::baseline).filter(Objects::nonNull).toArray(BaselineInfo[]::new);
      }

      public int create(BaselineSpec spec) {
         Baseline baseline = new Baseline();
         baseline.spec = checked(spec, 0);
         int key = nextKey.getAndIncrement();
         baselines.put(key, baseline);
         return key;
      }

      public void set(BaselineInfo info) {
         Baseline baseline = existing(info.key);
         if (baseline.builtin) {
            throw LocalClient.fault(new ReadOnlyObject(), "The baseline " + info.key + " is built in.");
         }
         baseline.spec = checked(info.spec, info.key);
         baseline.lastUpdateTime = Calendar.getInstance();
      }

      /** Deletes the baseline with its attachments and takes it out of its groups. */
      public void delete(int key) {
         if (existing(key).builtin) {
            throw LocalClient.fault(new ReadOnlyObject(), "The baseline " + key + " is built in.");
         }
         baselines.remove(key);
         groups.values().forEach(group -> group.info.baseline = IntStream.of(group.info.baseline).filter(k -> k != key).toArray());
      }

      public void assignToEntity(ManagedObjectReference entity, int[] baselineKeys) {
         inventory.entity(entity);
         IntStream.of(baselineKeys).forEach(Baselines.this::existing);
         IntStream.of(baselineKeys).forEach(key -> baselines.get(key).entities.add(entity.getValue()));
      }

      public void removeFromEntity(ManagedObjectReference entity, int[] baselineKeys) {
         inventory.entity(entity);
         IntStream.of(baselineKeys).mapToObj(baselines::get).filter(Objects::nonNull)
               .forEach(baseline -> baseline.entities.remove(entity.getValue()));
      }

      /** For each known baseline among the keys, the objects it is attached to. */
      public BaselineManager.AssignedEntityGroup[] queryAssignedEntity(int[] baselineKeys) {
         return IntStream.of(baselineKeys).filter(baselines::containsKey).mapToObj(key -> {
            BaselineManager.AssignedEntityGroup group = new BaselineManager.AssignedEntityGroup();
            group.key = key;
            group.entity = refs(baselines.get(key).entities);
            return group;
         }).toArray(BaselineManager.AssignedEntityGroup[]::new);
      }

      public BaselineManager.TargetBaselineGroup[] queryForEntity(ManagedObjectReference entity,
            BaselineManager.BaselinesSearchSpec spec) {
         inventory.entity(entity);
         return attached(entity, spec.inheritFromParent, spec.includeChild, spec.includeGroups).entrySet().stream().map(e -> {
            BaselineManager.TargetBaselineGroup group = new BaselineManager.TargetBaselineGroup();
            group.entity = inventory.ref(e.getKey());
            group.baselineId = keys(e.getValue());
            return group;
         }).toArray(BaselineManager.TargetBaselineGroup[]::new);
      }

      /** The updates of each update baseline among the keys; NotFound for an unknown key. */
      public BaselineManager.UpdateGroup[] queryUpdates(int[] baselineKeys) {
         IntStream.of(baselineKeys).forEach(Baselines.this::existing);
         return IntStream.of(baselineKeys).filter(key -> updates(key) != null).mapToObj(key -> {
            BaselineManager.UpdateGroup group = new BaselineManager.UpdateGroup();
            group.baseline = key;
            group.updateId = updates(key);
            return group;
         }).toArray(BaselineManager.UpdateGroup[]::new);
      }

      /** For each update, the baselines that hold it. */
      public BaselineManager.UpdateBaselinesGroup[] queryBaselinesForUpdate(int[] updateKeys) {
         return IntStream.of(updateKeys).mapToObj(update -> {
            BaselineManager.UpdateBaselinesGroup group = new BaselineManager.UpdateBaselinesGroup();
            group.update = update;
            group.baseline = baselines.keySet().stream().filter(key -> has(updates(key), update)).mapToInt(Integer::intValue).toArray();
            return group;
         }).toArray(BaselineManager.UpdateBaselinesGroup[]::new);
      }

      /** Each VM's tools status, from the inventory (see Scans). */
      public BaselineManager.VmToolsStatus[] queryVMToolsStatus(ManagedObjectReference[] entities) {
         return Scans.vmToolsStatus(inventory, entities);
      }

      /** Each VM's hardware version and its host's, from the inventory (see Scans). */
      public BaselineManager.VmHWScanResult[] queryVMHWScanResult(ManagedObjectReference[] entities, int baselineKey) {
         existing(baselineKey);
         return Scans.vmHardware(inventory, entities);
      }

      /** Per entity whether the baseline applies to it and the updates of the baseline it misses (see Scans). */
      public BaselineManager.BaselineEntityUpdateInfo[] queryUpdatesForEntityBaseline(ManagedObjectReference[] entities, int baselineKey) {
         existing(baselineKey);
         return Arrays.stream(entities).map(entity -> {
            BaselineManager.BaselineEntityUpdateInfo info = new BaselineManager.BaselineEntityUpdateInfo();
            info.entity = entity;
            info.baselineApplicable = scans.applying(entity).contains(baselineKey);
            info.update = info.baselineApplicable ? scans.missing(entity, baselineKey) : new int[0];
            return info;
         }).toArray(BaselineManager.BaselineEntityUpdateInfo[]::new);
      }
   }

   /** The BaselineGroupManager. */
   final class GroupManager {
      public BaselineGroupInfo[] getBaselinegroup() {
         return groups.keySet().stream().map(Baselines.this::group).toArray(BaselineGroupInfo[]::new);
      }

      /** The known groups among the keys. */
      public BaselineGroupInfo[] get(int[] keys) {
         return IntStream.of(keys).mapToObj(Baselines.this::group).filter(Objects::nonNull).toArray(BaselineGroupInfo[]::new);
      }

      public int create(BaselineGroupSpec spec) {
         Group group = new Group();
         group.info = checked(spec, 0);
         group.info.key = nextKey.getAndIncrement();
         groups.put(group.info.key, group);
         return group.info.key;
      }

      public void set(BaselineGroupInfo info) {
         existingGroup(info.key).info = checked(info, info.key);
      }

      public void delete(int key) {
         existingGroup(key);
         groups.remove(key);
      }

      public void assignToEntity(ManagedObjectReference entity, int[] groupKeys) {
         inventory.entity(entity);
         IntStream.of(groupKeys).forEach(Baselines.this::existingGroup);
         IntStream.of(groupKeys).forEach(key -> groups.get(key).entities.add(entity.getValue()));
      }

      public void removeFromEntity(ManagedObjectReference entity, int[] groupKeys) {
         inventory.entity(entity);
         IntStream.of(groupKeys).mapToObj(groups::get).filter(Objects::nonNull).forEach(group -> group.entities.remove(entity.getValue()));
      }

      public com.vmware.vim.binding.integrity.BaselineGroupManager.AssignedEntityGroup[] queryAssignedEntity(int[] groupKeys) {
         return IntStream.of(groupKeys).filter(groups::containsKey).mapToObj(key -> {
            com.vmware.vim.binding.integrity.BaselineGroupManager.AssignedEntityGroup group =
                  new com.vmware.vim.binding.integrity.BaselineGroupManager.AssignedEntityGroup();
            group.key = key;
            group.group = key;
            group.entity = refs(groups.get(key).entities);
            return group;
         }).toArray(com.vmware.vim.binding.integrity.BaselineGroupManager.AssignedEntityGroup[]::new);
      }

      public com.vmware.vim.binding.integrity.BaselineGroupManager.TargetBaselineGroup[] queryForEntity(
            ManagedObjectReference entity, boolean inheritFromParent, boolean includeChild) {
         inventory.entity(entity);
         return attachedGroups(entity, inheritFromParent, includeChild).entrySet().stream().map(e -> {
            com.vmware.vim.binding.integrity.BaselineGroupManager.TargetBaselineGroup group =
                  new com.vmware.vim.binding.integrity.BaselineGroupManager.TargetBaselineGroup();
            group.entity = inventory.ref(e.getKey());
            group.groupId = keys(e.getValue());
            return group;
         }).toArray(com.vmware.vim.binding.integrity.BaselineGroupManager.TargetBaselineGroup[]::new);
      }
   }
}
