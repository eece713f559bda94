package com.vmware.updatemanager.stubs.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.jetty.server.Server;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Staging, remediation, its precheck and VM upgrades, through the REST plugin's web app. */
public class RemediationTest {

   private static final String GUID = "5c2e8b4a-1f3d-4e6a-9b7c-2d8f0a1e3c55";
   private static final String CLUSTER = uid("ClusterComputeResource", "domain-c8");
   private static final String VM = uid("VirtualMachine", "vm-21");
   private static Server server;
   private static String base;

   @BeforeClass
   public static void start() throws Exception {
      server = Launcher.start(0);
      base = "localhost:" + Launcher.port(server) + "/ui/vum-ui";
   }

   @AfterClass
   public static void stop() throws Exception {
      server.stop();
   }

   private static String uid(String type, String id) {
      return "urn:vmomi:" + type + ":" + id + ":" + GUID;
   }

   private static JsonNode call(String method, int status, String path, String body) throws Exception {
      HttpURLConnection connection = (HttpURLConnection) new URL("http://" + base + "/rest" + path).openConnection();
      connection.setRequestMethod(method);
      if (body != null) {
         connection.setDoOutput(true);
         connection.setRequestProperty("Content-Type", "application/json");
         try (OutputStream out = connection.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
         }
      }
      assertEquals(path, status, connection.getResponseCode());
      try (InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream()) {
         return new ObjectMapper().readTree(in);
      }
   }

   private static JsonNode get(String path) throws Exception {
      return call("GET", 200, path, null);
   }

   private static boolean post(String path, String body) throws Exception {
      return call("POST", 200, path, body).get("success").asBoolean();
   }

   private static List<String> values(JsonNode items, String field) {
      List<String> values = new ArrayList<>();
      items.forEach(item -> values.add(item.get(field).asText()));
      return values;
   }

   @Test
   public void stagedAndRemediatedPatchesLeaveTheClusterCompliant() throws Exception {
      String host = uid("HostSystem", "host-10");
      assertTrue(post("/vcobjects/" + CLUSTER + "?attachBaselines", "{\"contextObjectUri\":\"" + CLUSTER + "\",\"baselineIds\":[2]}"));
      assertTrue(post("/clusters/" + CLUSTER + "?scan", null));
      String baselines = "[{\"id\":2,\"content\":\"PATCH\"}]";
      assertEquals("Non-critical host patches", call("POST", 200, "/vcobjects/" + CLUSTER + "/remediationBaselines", baselines)
            .get(0).get("name").asText());
      String patches = "/vcobjects/" + CLUSTER + "/remediationPatches?objectUri=" + CLUSTER + "&baselineIds=2&hostUris=" + host
            + "&includeStagedPatches=";
      assertEquals(List.of("HV-703-BUG-02"), values(get(patches + "false").get("patches"), "idByVendor"));

      String spec = "{\"entityId\":\"" + CLUSTER + "\",\"baselineSpecs\":" + baselines + "}";
      assertTrue(post("/vcobjects/" + CLUSTER + "?stagePatches", spec));
      JsonNode hosts = get("/vcobjects/" + CLUSTER + "/remediationBaselines/2/hosts");
      assertEquals(List.of("host-01.local", "host-02.local"), values(hosts, "hostName"));
      assertEquals(List.of("1", "2"), values(hosts, "stagedPatchesCount"));
      assertEquals(List.of("0", "0"), values(hosts, "patchesCount"));
      assertEquals(0, get(patches + "false").get("patches").size());
      assertEquals(1, get(patches + "true").get("patches").size());

      assertTrue(post("/vcobjects/" + CLUSTER + "?remediate", spec));
      assertTrue(post("/clusters/" + CLUSTER + "?scan", null));
      assertEquals(List.of("COMPLIANT", "COMPLIANT"), values(get("/clusters/" + CLUSTER + "/baselines/2"), "complianceStatus"));
      assertEquals(0, get("/vcobjects/" + CLUSTER + "/remediationBaselines/2/hosts").size());
   }

   @Test
   public void remediationWithoutBaselineFails() throws Exception {
      JsonNode error = call("POST", 500, "/vcobjects/" + CLUSTER + "?remediate", "{\"entityId\":\"" + CLUSTER + "\"}");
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
         assertEquals(List.of("host-01.local", "host-01.local", "host-02.local"), values(results, "hostName"));
         assertEquals(List.of("web-01", "db-01", "null"), values(results, "vmName"));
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
      assertTrue(post("/vms/" + VM + "/enableVmCompliance", null));
      assertTrue(values(get("/vcobjects/" + folder + "/vmsForVmToolsUpgrade"), "vmName").contains("db-01"));
      String spec = "{\"entityId\":\"" + folder + "\",\"leafVmIds\":[\"" + VM + "\"],\"scheduleSpec\":{},\"rollbackSpec\":{}}";
      assertTrue(post("/vcobjects/" + folder + "?upgradeVmTools", spec));
      assertFalse(values(get("/vcobjects/" + folder + "/vmsForVmToolsUpgrade"), "vmName").contains("db-01"));

      JsonNode hardware = get("/vcobjects/" + VM + "/vmsForVmHardwareUpgrade");
      assertEquals(17, hardware.get(0).get("vmVersion").asInt());
      assertEquals(19, hardware.get(0).get("hostVersion").asInt());
      assertTrue(post("/vcobjects/" + VM + "?upgradeVmHardware", "{\"entityId\":\"" + VM + "\",\"scheduleSpec\":{},\"rollbackSpec\":{}}"));
      assertEquals(0, get("/vcobjects/" + VM + "/vmsForVmHardwareUpgrade").size());

      String host = uid("HostSystem", "host-10");
      JsonNode none = call("POST", 200, "/vcobjects/" + host + "?upgradeVmHardware",
            "{\"entityId\":\"" + host + "\",\"scheduleSpec\":{},\"rollbackSpec\":{}}");
      assertFalse(none.get("success").asBoolean());
      assertTrue(none.get("errorMessage").asText().contains("apply to nothing"));
   }
}
