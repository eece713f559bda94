package com.vmware.updatemanager.stubs.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Set;

import org.junit.Test;

/** The REST plugin's baseline, attachment and baseline group jobs, through its web app as the launcher runs it. */
public class BaselinesTest extends HostTestSupport {

   private static final String NODE = "/nodes/" + GUID;
   private static final String HOST = uid("HostSystem", "host-10");
   private static final String CLUSTER = uid("ClusterComputeResource", "domain-c8");

   /** The id of the named item of a list; -1 when it has none. */
   private static int id(String list, String name) throws Exception {
      for (JsonNode item : list.startsWith("/") ? get(list) : JSON.readTree(list)) {
         if (name.equals(item.get("name").asText())) {
            return item.get("id").asInt();
         }
      }
      return -1;
   }

   private static int create(String name, String spec) throws Exception {
      assertTrue(succeeds(NODE + "/baselines?create", "{'name':'" + name + "'," + spec + "}"));
      return id(NODE + "/baselines", name);
   }

   @Test
   public void createdBaselinesShowInListsAndDetails() throws Exception {
      int patches = create("Two fixes", "'description':'network and storage','content':'PATCH','updateIds':[1,2]");
      int extension = create("NIC driver", "'content':'EXTENSION','updateIds':[3]");
      int image = create("To 8.0.2", "'content':'IMAGE','upgradeReleaseKey':'hv-8.0.2-22380479'");
      assertEquals(patches, id(NODE + "/patchBaselines", "Two fixes"));
      assertEquals(extension, id(NODE + "/extensionBaselines", "NIC driver"));
      assertEquals(image, id(NODE + "/imageBaselines", "To 8.0.2"));
      assertEquals(-1, id(NODE + "/patchBaselines", "NIC driver"));
      assertEquals("network and storage", get(NODE + "/baselines/" + patches).get("description").asText());
      assertEquals("[1,2]", get(NODE + "/baselines/" + patches + "/createDetails").get("updateIds").toString());
      assertEquals("hv-8.0.2-22380479", get(NODE + "/baselines/" + image + "/createDetails").get("upgradeReleaseKey").asText());
      assertEquals(Set.of("HV-703-SEC-01", "HV-703-BUG-02"), values(get(NODE + "/baselines/" + patches + "/patches"), "idByVendor"));
      JsonNode both = post(NODE + "/patchesForBaselinesAndGroups", "{'baselineIds':[" + patches + "," + extension + "," + image + "]}");
      assertEquals(Set.of("1", "2", "3"), values(both, "id"));
      // A built-in dynamic baseline holds the seeded updates its query finds.
      assertEquals(Set.of("HV-703-SEC-01"), values(get(NODE + "/baselines/" + id(NODE + "/baselines", "Critical host patches") + "/patches"), "idByVendor"));
   }

   @Test
   public void namesMustBeFreeAndNotEmpty() throws Exception {
      create("Unique name", "'content':'PATCH','updateIds':[1]");
      assertFalse(get(NODE + "/baselines/UNIQUE name?validateName").asBoolean());
      assertTrue(get(NODE + "/baselines/Other name?validateName").asBoolean());
      JsonNode taken = post(NODE + "/baselines?create", "{'name':'unique NAME','content':'PATCH','updateIds':[2]}");
      assertFalse(taken.get("success").asBoolean());
      assertEquals("A baseline named unique NAME already exists.", taken.get("errorMessage").asText());
      JsonNode empty = call("POST", 500, REST + NODE + "/baselines?create", "{'name':'','content':'PATCH','updateIds':[2]}");
      assertEquals("UpdateManagerException: Failed to create a new baseline with name ", empty.get("errorMessage").asText());
   }

   @Test
   public void updateDuplicateAndDelete() throws Exception {
      int id = create("Before edit", "'content':'PATCH','updateIds':[1]");
      assertTrue(succeeds(NODE + "/baselines/" + id + "?update", "{'name':'After edit','content':'PATCH','updateIds':[2,4]}"));
      assertEquals("[2,4]", get(NODE + "/baselines/" + id + "/createDetails").get("updateIds").toString());
      assertEquals(-1, id(NODE + "/baselines", "Before edit"));
      assertTrue(succeeds(NODE + "/baselines/" + id + "?duplicate", "{'name':'Edit copy'}"));
      int copy = id(NODE + "/baselines", "Edit copy");
      assertEquals("[2,4]", get(NODE + "/baselines/" + copy + "/createDetails").get("updateIds").toString());
      assertFalse(succeeds(NODE + "/baselines/" + id + "?duplicate", "{'name':'Edit copy'}"));
      assertEquals("NONE", get(NODE + "/baselines/" + copy + "?validateDelete").asText());
      assertTrue(call("DELETE", 200, REST + NODE + "/baselines/" + copy, null).get("success").asBoolean());
      assertEquals(-1, id(NODE + "/baselines", "Edit copy"));
      JsonNode again = call("DELETE", 200, REST + NODE + "/baselines/" + copy, null);
      assertEquals("No baseline with key " + copy + ".", again.get("errorMessage").asText());
   }

   @Test
   public void attachAndDetachBaselines() throws Exception {
      int id = create("Attached fixes", "'description':'for the cluster','content':'PATCH','updateIds':[1]");
      for (String entity : new String[] { CLUSTER, HOST }) {
         assertTrue(id(get("/vcobjects/" + entity + "/attachableBaselines").get("baselines").toString(), "Attached fixes") > 0);
         assertTrue(succeeds("/vcobjects/" + entity + "?attachBaselines", "{'contextObjectUri':'" + entity + "','baselineIds':[" + id + "]}"));
         assertEquals(-1, id(get("/vcobjects/" + entity + "/attachableBaselines").get("baselines").toString(), "Attached fixes"));
      }
      assertEquals(Set.of("Cluster-01", "host-01.local"), values(get("/vcobjects/" + HOST + "/baselines/" + id + "/assignedEntities"), "name"));
      assertEquals("ATTACHED", get(NODE + "/baselines/" + id + "?validateDelete").asText());
      assertEquals("for the cluster", get("/vcobjects/" + HOST + "/baselines/" + id + "/shortDetails").get("description").asText());
      assertTrue(succeeds("/vcobjects/" + HOST + "?detachBaseline", "{'entityIds':['" + HOST + "','" + CLUSTER + "'],'baselineId':" + id + "}"));
      assertEquals(0, get("/vcobjects/" + HOST + "/baselines/" + id + "/assignedEntities").size());
      JsonNode unknown = post("/vcobjects/" + HOST + "?attachBaselines", "{'contextObjectUri':'" + HOST + "','baselineIds':[999]}");
      assertEquals("No baseline with key 999.", unknown.get("errorMessage").asText());
   }

   @Test
   public void createAndAttachBaseline() throws Exception {
      String host = uid("HostSystem", "host-11");
      assertTrue(succeeds("/vcobjects/" + host + "?createAndAttachBaseline",
            "{'contextObjectUri':'" + host + "','name':'Made for host-02','content':'PATCH','updateIds':[2]}"));
      int id = id(NODE + "/baselines", "Made for host-02");
      JsonNode assigned = get("/vcobjects/" + host + "/baselines/" + id + "/assignedEntities");
      assertEquals("host-02.local", assigned.get(0).get("name").asText());
      assertEquals("7.0.3", assigned.get(0).get("version").asText());
      assertEquals(-1, id(get("/vcobjects/" + host + "/attachableBaselines").get("baselines").toString(), "Made for host-02"));
   }

   @Test
   public void enableVmUpgradesAttachesBuiltInBaselinesToTheRoot() throws Exception {
      String folder = uid("Folder", "group-v3");
      // The built-in VM baselines come after the two host patch baselines.
      assertEquals("VM hardware upgrade to match host", get("/vcobjects/" + folder + "/baselines/3/shortDetails").get("name").asText());
      assertTrue(succeeds("/vcobjects/" + folder + "?enableVmToolsUpgrade", null));
      assertEquals(0, get("/vcobjects/" + folder + "/baselines/3/assignedEntities").size());
      assertEquals("Datacenters", get("/vcobjects/" + folder + "/baselines/4/assignedEntities").get(0).get("name").asText());
      assertTrue(succeeds("/vcobjects/" + CLUSTER + "?enableVmHardwareUpgrade", null));
      assertEquals("Datacenters", get("/vcobjects/" + folder + "/baselines/3/assignedEntities").get(0).get("name").asText());
      assertTrue(succeeds("/vms/" + folder + "/enableVmCompliance", null));
      assertEquals("ATTACHED", get(NODE + "/baselines/3?validateDelete").asText());
   }

   @Test
   public void baselineGroups() throws Exception {
      int patches = create("Group patches", "'content':'PATCH','updateIds':[1,2]");
      int extension = create("Group extension", "'content':'EXTENSION','updateIds':[3]");
      String spec = "'patchBaselineIds':[" + patches + "],'extensionBaselineIds':[" + extension + "]}";
      assertTrue(succeeds(NODE + "/baselineGroups?create", "{'name':'Both','description':'patches and driver'," + spec));
      int group = id(NODE + "/baselineGroups", "Both");
      JsonNode taken = post(NODE + "/baselineGroups?create", "{'name':'BOTH'," + spec);
      assertEquals("A baseline group named BOTH already exists.", taken.get("errorMessage").asText());
      assertFalse(get(NODE + "/baselineGroups/both?validateName").asBoolean());
      JsonNode details = get(NODE + "/baselineGroups/" + group);
      assertEquals(Set.of("Group patches", "Group extension"), values(details.get("baselines"), "name"));
      assertEquals(Set.of("1", "2", "3"), values(details.get("updates"), "id"));
      assertEquals("[" + extension + "]", get(NODE + "/baselineGroups/" + group + "/createDetails").get("extensionBaselineIds").toString());
      assertEquals("Both", get(NODE + "/baselines/" + patches).get("parentGroups").get(0).get("name").asText());
      assertEquals("MEMBER_OF_GROUP", get(NODE + "/baselines/" + patches + "?validateDelete").asText());
      assertEquals(Set.of("1", "2", "3"), values(post(NODE + "/patchesForBaselinesAndGroups", "{'baselineIds':[],'baselineGroupIds':[" + group + "]}"), "id"));

      assertTrue(succeeds(NODE + "/baselineGroups/" + group + "?update", "{'name':'Patches only','patchBaselineIds':[" + patches + "]}"));
      assertEquals(Set.of("Group patches"), values(get(NODE + "/baselineGroups/" + group).get("baselines"), "name"));
      assertTrue(succeeds(NODE + "/baselineGroups/" + group + "?duplicate", "{'name':'Patches copy'}"));
      int copy = id(NODE + "/baselineGroups", "Patches copy");
      assertEquals("[" + patches + "]", get(NODE + "/baselineGroups/" + copy + "/createDetails").get("patchBaselineIds").toString());
      assertEquals("NONE", get(NODE + "/baselineGroups/" + copy + "?validateDelete").asText());
      assertTrue(call("DELETE", 200, REST + NODE + "/baselineGroups/" + copy, null).get("success").asBoolean());
      assertEquals(-1, id(NODE + "/baselineGroups", "Patches copy"));
      assertEquals("No baseline group with key " + copy + ".", call("DELETE", 200, REST + NODE + "/baselineGroups/" + copy, null).get("errorMessage").asText());
   }

   @Test
   public void createAttachAndDetachBaselineGroup() throws Exception {
      String host = uid("HostSystem", "host-12");
      int patches = create("Old host fix", "'content':'PATCH','updateIds':[4]");
      assertTrue(succeeds("/vcobjects/" + host + "?createAndAttachBaselineGroup",
            "{'contextObjectUri':'" + host + "','name':'For host-03','patchBaselineIds':[" + patches + "]}"));
      int group = id(NODE + "/baselineGroups", "For host-03");
      assertEquals("host-03.local", get("/vcobjects/" + host + "/baselineGroups/" + group + "/assignedEntities").get(0).get("name").asText());
      assertEquals(-1, id(get("/vcobjects/" + host + "/attachableBaselines").get("groups").toString(), "For host-03"));
      assertEquals("ATTACHED", get(NODE + "/baselineGroups/" + group + "?validateDelete").asText());
      assertEquals("MEMBER_OF_ATTACHED_GROUP", get(NODE + "/baselines/" + patches + "?validateDelete").asText());
      JsonNode view = get("/hosts/" + host + "/baselineGroups/" + group);
      assertEquals("For host-03", view.get("name").asText());
      assertEquals("Old host fix", view.get("baselines").get(0).get("name").asText());
      assertEquals("HV-670-BUG-04", view.get("updates").get(0).get("id").asText());
      assertTrue(succeeds("/vcobjects/" + host + "?detachBaselineGroup", "{'entityIds':['" + host + "'],'baselineId':" + group + "}"));
      assertEquals(0, get("/vcobjects/" + host + "/baselineGroups/" + group + "/assignedEntities").size());
   }
}
