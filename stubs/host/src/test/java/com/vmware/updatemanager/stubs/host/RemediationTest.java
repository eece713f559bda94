package com.vmware.updatemanager.stubs.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/** Staging, remediation, its precheck and VM upgrades, through the REST plugin's web app. */
public class RemediationTest extends HostTestSupport {

   private static final String CLUSTER = uid("ClusterComputeResource", "domain-c8");
   private static final String VM = uid("VirtualMachine", "vm-21");

   private static List<String> inOrder(JsonNode items, String field) {
      List<String> values = new ArrayList<>();
      items.forEach(item -> values.add(item.get(field).asText()));
      return values;
   }

   @Test
   public void stagedAndRemediatedPatchesLeaveTheClusterCompliant() throws Exception {
      String host = uid("HostSystem", "host-10");
      assertTrue(succeeds("/vcobjects/" + CLUSTER + "?attachBaselines", "{\"contextObjectUri\":\"" + CLUSTER + "\",\"baselineIds\":[2]}"));
      assertTrue(succeeds("/clusters/" + CLUSTER + "?scan", null));
      String baselines = "[{\"id\":2,\"content\":\"PATCH\"}]";
      assertEquals("Non-critical host patches", post("/vcobjects/" + CLUSTER + "/remediationBaselines", baselines)
            .get(0).get("name").asText());
      String patches = "/vcobjects/" + CLUSTER + "/remediationPatches?baselineIds=2&hostUris=" + host
            + "&includeStagedPatches=";
      assertEquals(List.of("HV-703-BUG-02"), inOrder(get(patches + "false").get("patches"), "idByVendor"));

      String spec = "{\"entityId\":\"" + CLUSTER + "\",\"baselineSpecs\":" + baselines + "}";
      assertTrue(succeeds("/vcobjects/" + CLUSTER + "?stagePatches", spec));
      JsonNode hosts = get("/vcobjects/" + CLUSTER + "/remediationBaselines/2/hosts");
      assertEquals(List.of("host-01.local", "host-02.local"), inOrder(hosts, "hostName"));
      assertEquals(List.of("1", "1"), inOrder(hosts, "stagedPatchesCount"));
      assertEquals(List.of("0", "0"), inOrder(hosts, "patchesCount"));
      assertEquals(0, get(patches + "false").get("patches").size());
      assertEquals(1, get(patches + "true").get("patches").size());

      assertTrue(succeeds("/vcobjects/" + CLUSTER + "?remediate", spec));
      assertTrue(succeeds("/clusters/" + CLUSTER + "?scan", null));
      assertEquals(List.of("COMPLIANT", "COMPLIANT"), inOrder(get("/clusters/" + CLUSTER + "/baselines/2"), "complianceStatus"));
      assertEquals(0, get("/vcobjects/" + CLUSTER + "/remediationBaselines/2/hosts").size());
   }

   @Test
   public void upgradeRemediationUpgradesTheHost() throws Exception {
      String host = uid("HostSystem", "host-10");
      Map<String, Object> properties = Host.current().inventory.entity(Host.current().inventory.ref("host-10")).properties;
      Map<String, Object> seeded = new HashMap<>(properties);
      try {
         post("/nodes/" + GUID + "/baselines?create", "{'name':'To 8','content':'IMAGE','upgradeReleaseKey':'hv-8.0.2-22380479'}");
         String image = by(get("/nodes/" + GUID + "/baselines"), "name", "id").get("To 8");
         post("/vcobjects/" + host + "?attachBaselines", "{'contextObjectUri':'" + host + "','baselineIds':[" + image + "]}");
         assertTrue(succeeds("/vcobjects/" + host + "?remediate", "{'entityId':'" + host + "','baselineSpecs':[{'id':" + image + ",'content':'IMAGE'}]}"));
         assertEquals("8.0.2", get("/hosts/" + host).get("release").asText());
         assertEquals("COMPLIANT", by(get("/hosts/" + host + "/compliance").get("attachedBaselines"), "name", "complianceStatus").get("To 8"));
      } finally {
         properties.putAll(seeded);
      }
   }

   @Test
   public void remediationWithoutBaselineFails() throws Exception {
      JsonNode error = call("POST", 500, REST + "/vcobjects/" + CLUSTER + "?remediate", "{\"entityId\":\"" + CLUSTER + "\"}");
      assertEquals("UpdateManagerException: Error occurred while trying to remediate entity with ID " + CLUSTER,
            error.get("errorMessage").asText());
   }

   @Test
   public void precheckReportsDisconnectedHostAndPoweredOnVms() throws Exception {
      assertEquals("UNKNOWN", get("/clusters/" + CLUSTER + "/precheckStatus").get("canRemediate").asText());
      Map<String, Object> properties = Host.current().inventory.entity(Host.current().inventory.ref("host-11")).properties;
      properties.put("runtime.connectionState", "disconnected");
      try {
         JsonNode results = get("/vcobjects/" + CLUSTER + "?remediationPrecheck");
         assertEquals(List.of("host-01.local", "host-01.local", "host-02.local"), inOrder(results, "hostName"));
         assertEquals(List.of("web-01", "db-01", "null"), inOrder(results, "vmName"));
         assertTrue(results.get(2).get("problem").asText().endsWith("HostNotConnected"));
         assertEquals("Cluster-01", results.get(2).get("clusterName").asText());
      } finally {
         properties.put("runtime.connectionState", "connected");
      }
      JsonNode summary = get("/clusters/" + CLUSTER + "/precheckSummary");
      assertEquals("CAN_NOT_REMEDIATE", summary.get("canRemediate").asText());
      assertEquals(1, summary.get("numberOfBlockingIssues").asInt());
      assertEquals(2, summary.get("numberOfNonBlockingIssues").asInt());
      assertEquals("CAN_REMEDIATE", get("/hosts/" + uid("HostSystem", "host-10") + "/precheckStatus").get("canRemediate").asText());
   }

   @Test
   public void vmUpgradesMoveTheVmOffTheLists() throws Exception {
      String folder = uid("Folder", "group-v3");
      assertTrue(succeeds("/vms/" + VM + "/enableVmCompliance", null));
      assertTrue(inOrder(get("/vcobjects/" + folder + "/vmsForVmToolsUpgrade"), "vmName").contains("db-01"));
      String spec = "{\"entityId\":\"" + folder + "\",\"leafVmIds\":[\"" + VM + "\"],\"scheduleSpec\":{},\"rollbackSpec\":{}}";
      assertTrue(succeeds("/vcobjects/" + folder + "?upgradeVmTools", spec));
      assertFalse(inOrder(get("/vcobjects/" + folder + "/vmsForVmToolsUpgrade"), "vmName").contains("db-01"));

      JsonNode hardware = get("/vcobjects/" + VM + "/vmsForVmHardwareUpgrade");
      assertEquals(17, hardware.get(0).get("vmVersion").asInt());
      assertEquals(19, hardware.get(0).get("hostVersion").asInt());
      assertTrue(succeeds("/vcobjects/" + VM + "?upgradeVmHardware", "{\"entityId\":\"" + VM + "\",\"scheduleSpec\":{},\"rollbackSpec\":{}}"));
      assertEquals(0, get("/vcobjects/" + VM + "/vmsForVmHardwareUpgrade").size());

      String host = uid("HostSystem", "host-10");
      JsonNode none = post("/vcobjects/" + host + "?upgradeVmHardware",
            "{\"entityId\":\"" + host + "\",\"scheduleSpec\":{},\"rollbackSpec\":{}}");
      assertFalse(none.get("success").asBoolean());
      assertTrue(none.get("errorMessage").asText().contains("apply to nothing"));
   }
}
