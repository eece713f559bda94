package com.vmware.updatemanager.stubs.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.junit.Test;

/** The data-service plugin's baseline, baseline group and patch jobs, through the host's data service. */
public class DataServiceBaselinesTest extends HostTestSupport {

   private static final String SERVER = "urn:vum%3AVcIntegrity:" + GUID;
   private static final String BASELINES = "urn:vum:BaselineManager:" + GUID;
   private static final String GROUPS = "urn:vum:BaselineGroupManager:" + GUID;
   private static final String CLUSTER = uid("ClusterComputeResource", "domain-c8");
   private static final String HOST = uid("HostSystem", "host-10");

   /** Adds a host patch baseline with the spec's further fields; its reference. */
   private static String addBaseline(String name, String fields) throws Exception {
      JsonNode added = mutate("add", "CreateBaselineSpec", "{'server':'" + SERVER + "','name':'" + name
            + "','type':'" + (fields.contains("upgradeReleaseKey") ? "Upgrade" : "Patch") + "','targetType':'HOST'," + fields + "}");
      assertTrue(added.get("error").isNull());
      return added.get("result").asText();
   }

   private static int key(String reference) {
      return Integer.parseInt(reference.substring(reference.lastIndexOf(':') + 1));
   }

   private static List<String> names(String restPath) throws Exception {
      return get("/nodes/" + GUID + restPath).findValuesAsText("name");
   }

   private static Set<Integer> keys(JsonNode items) {
      return items.findValues("key").stream().map(JsonNode::asInt).collect(Collectors.toCollection(TreeSet::new));
   }

   @Test
   public void createValidateAndEditBaseline() throws Exception {
      String spec = "BaselineNameValidationSpec";
      assertTrue(mutate("validate", spec, "{'name':'DS fixes'}", VUM).get("result").get("isNameValid").asBoolean());
      String baseline = addBaseline("DS fixes", "'fixed':true,'updateId':[1,2]");
      JsonNode duplicate = mutate("validate", spec, "{'name':'ds FIXES'}", VUM).get("result");
      assertFalse(duplicate.get("isNameValid").asBoolean());
      assertEquals("A Host Patch baseline with this name already exists.", duplicate.get("invalidErorMessage").asText());
      assertTrue(mutate("validate", spec, "{'name':'DS fixes','excludeBaseline':'" + baseline + "'}", VUM)
            .get("result").get("isNameValid").asBoolean());
      assertTrue(names("/baselines").contains("DS fixes"));

      JsonNode edited = mutate("apply", "CreateBaselineSpec", "{'server':'" + SERVER
            + "','name':'DS fixes 2','type':'Patch','targetType':'HOST','fixed':true,'updateId':[1]}", baseline).get("result");
      assertEquals(1, edited.get("numberOfUpdates").asInt());
      JsonNode creation = property(baseline, "creationSpec");
      assertEquals("DS fixes 2", creation.get("name").asText());
      assertTrue(creation.get("fixed").asBoolean());
      assertEquals("[1]", creation.get("updateId").toString());
      JsonNode listed = property(VUM, "baselines", "'HOST'").findParents("reference").stream()
            .filter(b -> b.get("key").asInt() == key(baseline)).findFirst().get();
      assertEquals("Fixed", listed.get("contentTypeDescription").asText());
      assertTrue(names("/baselines").contains("DS fixes 2"));
   }

   @Test
   public void attachDetachAndDeleteBaseline() throws Exception {
      String baseline = addBaseline("DS attached", "'fixed':true,'updateId':[2]");
      int key = key(baseline);
      assertTrue(mutate("apply", "AttachSpec", "{'managedEntity':'" + CLUSTER + "','baselineIds':[" + key + "]}", VUM)
            .get("error").isNull());
      assertEquals("Cluster-01", property(BASELINES, "assignedEntity", "" + key).get(0).get("name").asText());
      assertFalse(keys(property(BASELINES, "baselinesForAttachment", "'" + CLUSTER + "'")).contains(key));
      assertTrue(keys(property(BASELINES, "baselinesForAttachment", "'" + HOST + "'")).contains(key));
      assertEquals("The baseline is attached to one or more inventory objects.",
            mutate("validateOnMultiEntity", "DeleteBaselineSpec", "{}", baseline).get(0).get("error").asText());

      mutate("apply", "DetachSpec", "{'managedEntities':['" + CLUSTER + "'],'idToDetach':" + key + ",'detachingBaseline':true}", baseline);
      assertEquals(0, property(BASELINES, "assignedEntity", "" + key).size());
      assertTrue(mutate("validateOnMultiEntity", "DeleteBaselineSpec", "{}", baseline).get(0).get("error").isNull());
      JsonNode removed = mutate("removeOnMultiEntity", "DeleteBaselineSpec", "{}", baseline, "urn:vum:Baseline:" + GUID + ":1");
      assertTrue(removed.get(0).get("error").isNull());
      assertFalse(removed.get(1).get("error").isNull());
      List<String> left = names("/baselines");
      assertFalse(left.contains("DS attached"));
      assertTrue(left.contains("Critical host patches"));
   }

   @Test
   public void patchJoinsAndLeavesBaselines() throws Exception {
      String baseline = addBaseline("DS dynamic", "'fixed':false,'query':{'severity':['Important','Moderate']},'excludeUpdateId':[3]");
      int key = key(baseline);
      assertEquals(Set.of(2), keys(property(VUM, "baselinePatchesAndExtensions", "" + key)));
      String update = "urn:vum:SoftwareUpdate:" + GUID + ":3";
      String forUpdate = "{'updateKey':3,'targetType':'HOST','bundleType':'Patch'}";
      JsonNode offered = property(update, "baselinesForUpdate", forUpdate).findParents("key").stream()
            .filter(b -> b.get("key").asInt() == key).findFirst().get();
      assertFalse(offered.get("included").asBoolean());

      mutate("apply", "BaselinesForUpdateSpec", "{'updateKey':3,'baselinesToAdd':[" + key + "]}", update);
      assertEquals(Set.of(2, 3), keys(property(VUM, "baselinePatchesAndExtensions", "" + key)));
      assertTrue(property(update, "baselinesForUpdate", forUpdate).findParents("key").stream()
            .anyMatch(b -> b.get("key").asInt() == key && b.get("included").asBoolean()));
      mutate("apply", "BaselinesForUpdateSpec", "{'updateKey':2,'baselinesToRemove':[" + key + "]}", update);
      assertEquals(Set.of(3), keys(property(VUM, "baselinePatchesAndExtensions", "" + key)));
      assertEquals("[2]", property(baseline, "creationSpec").get("excludeUpdateId").toString());
   }

   @Test
   public void createEditAndChangeGroupMembership() throws Exception {
      int member = key(addBaseline("DS member", "'fixed':true,'updateId':[1]"));
      String spec = "BaselineGroupNameValidationSpec";
      assertTrue(mutate("validate", spec, "{'name':'DS group'}", VUM).get("result").get("isNameValid").asBoolean());
      JsonNode added = mutate("add", "CreateBaselineGroupSpec", "{'server':'" + SERVER
            + "','name':'DS group','targetType':'HOST','patchBaselines':[" + member + "]}");
      String group = added.get("result").asText();
      assertFalse(mutate("validate", spec, "{'name':'ds group'}", VUM).get("result").get("isNameValid").asBoolean());
      JsonNode listed = property(VUM, "baselineGroups", "'HOST'").findParents("baselines").stream()
            .filter(g -> g.get("key").asInt() == key(group)).findFirst().get();
      assertEquals(Set.of(member), keys(listed.get("baselines")));
      assertTrue(names("/baselineGroups").contains("DS group"));

      mutate("apply", "CreateBaselineGroupSpec", "{'server':'" + SERVER + "','name':'DS group 2','targetType':'HOST','patchBaselines':["
            + member + ",1]}", group);
      JsonNode changed = mutate("apply", "UpdateBaselineGroupMembershipSpec", "{'baselinesToAdd':[2],'baselinesToRemove':[1]}", group);
      assertEquals(Set.of(member, 2), keys(changed.get("result").get("baselines")));
      JsonNode creation = property(group, "creationSpec");
      assertEquals("DS group 2", creation.get("name").asText());
      assertEquals("[2," + member + "]", creation.get("patchBaselines").toString());
      assertTrue(names("/baselineGroups").contains("DS group 2"));
   }

   @Test
   public void attachDetachAndDeleteGroup() throws Exception {
      String member = addBaseline("DS grouped", "'fixed':true,'updateId':[2]");
      String group = mutate("add", "CreateBaselineGroupSpec", "{'server':'" + SERVER
            + "','name':'DS attached group','targetType':'HOST','patchBaselines':[" + key(member) + "]}").get("result").asText();
      int key = key(group);
      assertTrue(keys(property(GROUPS, "groupsForAttachment", "'" + CLUSTER + "'")).contains(key));
      mutate("apply", "AttachSpec", "{'managedEntity':'" + CLUSTER + "','baselineGroupIds':[" + key + "]}", VUM);
      assertEquals("Cluster-01", property(GROUPS, "assignedEntity", "" + key).get(0).get("name").asText());
      assertFalse(keys(property(GROUPS, "groupsForAttachment", "'" + CLUSTER + "'")).contains(key));
      assertEquals("The baseline group is attached to one or more inventory objects.",
            mutate("validateOnMultiEntity", "DeleteBaselineGroupSpec", "{}", group).get(0).get("error").asText());
      assertEquals("The baseline is part of a baseline group that is attached to one or more inventory objects.",
            mutate("validateOnMultiEntity", "DeleteBaselineSpec", "{}", member).get(0).get("error").asText());

      mutate("apply", "DetachSpec", "{'managedEntities':['" + CLUSTER + "'],'idToDetach':" + key + ",'detachingBaseline':false}", group);
      assertTrue(mutate("validateOnMultiEntity", "DeleteBaselineGroupSpec", "{}", group).get(0).get("error").isNull());
      assertTrue(mutate("removeOnMultiEntity", "DeleteBaselineGroupSpec", "{}", group).get(0).get("error").isNull());
      assertFalse(names("/baselineGroups").contains("DS attached group"));
   }

   @Test
   public void upgradeBaselinesForGroupsAndConflicts() throws Exception {
      String release = "'upgradeReleaseKey':'hv-8.0.2-22380479'";
      int first = key(addBaseline("DS upgrade 1", release));
      int second = key(addBaseline("DS upgrade 2", release));
      JsonNode host = property(VUM, "baselineGroupUpgrades", "{'targetType':'HOST','baselineType':'Upgrade'}").get(0).get("value");
      assertEquals("HOST_GENERAL", host.get(0).get("targetComponent").asText());
      assertTrue(keys(host).containsAll(Set.of(first, second)));
      JsonNode vm = property(VUM, "baselineGroupUpgrades", "{'targetType':'VM','baselineType':'Upgrade'}");
      assertEquals(Set.of(0, 3), keys(vm.get(0)));
      assertEquals(Set.of(0, 4), keys(vm.get(1)));

      String group = mutate("add", "CreateBaselineGroupSpec", "{'server':'" + SERVER
            + "','name':'DS upgrades','targetType':'HOST','upgradeBaselines':[" + first + "]}").get("result").asText();
      assertEquals("BaselineConflictFault", mutate("validate", "UpdateBaselineGroupMembershipSpec",
            "{'baselinesToAdd':[" + second + "]}", group).get("error").asText());
      assertTrue(mutate("validate", "UpdateBaselineGroupMembershipSpec", "{'baselinesToAdd':[1]}", group).get("error").isNull());
   }

   @Test
   public void vmHardwareAndToolsStatus() throws Exception {
      String vm = uid("VirtualMachine", "vm-21");
      JsonNode hardware = property(BASELINES, "vmHWScanResult", "['" + vm + "',3]").get(0);
      assertEquals(vm, hardware.get("vm").asText());
      assertEquals(17, hardware.get("vmHWVersion").asInt());
      assertEquals(19, hardware.get("baselineHWVersion").asInt());
      assertEquals("guestToolsNeedUpgrade", property(BASELINES, "vmToolsStatus", "['" + vm + "']").get(0).get("toolsStatus").asText());
   }

   @Test
   public void patchQueriesFilterTheSeededPatches() throws Exception {
      Map<Integer, String> severities = new TreeMap<>();
      property(VUM, "patches").forEach(p -> severities.put(p.get("key").asInt(), p.get("severity").asText()));
      Set<Integer> critical = severities.keySet().stream().filter(k -> severities.get(k).equals("Critical")).collect(Collectors.toSet());
      assertFalse(critical.isEmpty());
      assertEquals(critical, toSet(property(VUM, "filteredPatches", "{'severity':['Critical']}")));
      Set<Integer> others = keys(property(VUM, "patchesForNewBaseline", "{'searchSec':{'severity':['Critical']},'complementOfSpec':true}"));
      assertEquals(severities.size() - critical.size(), others.size());
      assertTrue(others.stream().noneMatch(critical::contains));
      JsonNode enums = property(VUM, "enumDescriptions");
      assertEquals("Critical", enums.get("severities").get(0).get("value").asText());
      assertEquals("SecurityFix", enums.get("categories").get(0).get("value").asText());
      assertEquals("Security fix for the network stack",
            property("urn:vum:SoftwareUpdate:" + GUID + ":1", "patchDetails").get("description").asText());
   }

   private static Set<Integer> toSet(JsonNode ints) {
      Set<Integer> set = new TreeSet<>();
      ints.forEach(i -> set.add(i.asInt()));
      return set;
   }
}
