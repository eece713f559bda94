package com.vmware.updatemanager.stubs.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.websocket.ClientEndpointConfig;
import javax.websocket.ContainerProvider;
import javax.websocket.Endpoint;
import javax.websocket.EndpointConfig;
import javax.websocket.MessageHandler;
import javax.websocket.Session;

import org.eclipse.jetty.server.Server;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Scans, host and VM compliance and the websocket refresh, through the REST plugin's web app. */
public class ComplianceTest {

   private static final String GUID = "5c2e8b4a-1f3d-4e6a-9b7c-2d8f0a1e3c55";
   private static final String CLUSTER = uid("ClusterComputeResource", "domain-c8");
   private static final String DATACENTER = uid("Datacenter", "datacenter-2");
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

   private static boolean post(String path) throws Exception {
      return call("POST", 200, path, null).get("success").asBoolean();
   }

   /** A field of each element, by another field of it. */
   private static Map<String, String> by(JsonNode items, String key, String field) {
      Map<String, String> result = new HashMap<>();
      items.forEach(item -> result.put(item.get(key).asText(), item.get(field).asText()));
      return result;
   }

   @Test
   public void clusterPatchComplianceIsUnknownUntilScanned() throws Exception {
      String host = uid("HostSystem", "host-10");
      call("POST", 200, "/vcobjects/" + CLUSTER + "?attachBaselines", "{\"contextObjectUri\":\"" + CLUSTER + "\",\"baselineIds\":[2]}");
      assertEquals("UNKNOWN", get("/hosts/" + host + "/compliance").get("complianceStatus").asText());
      assertEquals("UNKNOWN", by(get("/clusters/" + CLUSTER + "/baselines/2"), "hostName", "complianceStatus").get("host-01.local"));

      assertTrue(post("/clusters/" + CLUSTER + "?scan"));
      JsonNode compliance = get("/hosts/" + host + "/compliance");
      assertEquals("NON_COMPLIANT", compliance.get("complianceStatus").asText());
      assertEquals(1, compliance.get("patchesToRemediate").asInt());
      Map<String, String> updates = by(get("/hosts/" + host + "/baselines/2"), "id", "status");
      assertEquals(Map.of("HV-703-BUG-02", "MISSING", "EXT-NIC-3", "INSTALLED", "HV-670-BUG-04", "NOT_APPLICABLE"), updates);
      assertEquals(2, get("/clusters/" + CLUSTER + "/compliance").get("nonCompliant").asInt());
      assertEquals("NON_COMPLIANT", get("/vcobjects/" + host + "/summaryCompliance").get("status").asText());
      assertEquals("2", by(get("/hosts/" + host + "/baselines"), "name", "id").get("Non-critical host patches"));
      JsonNode home = get("/vcenters/" + GUID + "/compliance");
      assertEquals(2, home.get("nonCompliantClusterStats").get(0).get("nonCompliantHostsCount").asInt());
   }

   @Test
   public void baselineGroupComplianceOfAScannedHost() throws Exception {
      String host = uid("HostSystem", "host-12");
      call("POST", 200, "/vcobjects/" + host + "?createAndAttachBaselineGroup", "{\"contextObjectUri\":\"" + host
            + "\",\"name\":\"Host 3 patches\",\"patchBaselineIds\":[1,2]}");
      JsonNode group = get("/hosts/" + host + "/baselines").get(0);
      String details = "/folders/" + uid("Folder", "group-h4") + "/baselineGroups/" + group.get("id").asInt();
      assertEquals("UNKNOWN", by(get(details), "hostName", "complianceStatus").get("host-03.local"));
      assertTrue(post("/hosts/scan?targetIds=" + host));
      assertEquals("NON_COMPLIANT", by(get(details), "hostName", "complianceStatus").get("host-03.local"));
      assertTrue(get("/hosts/" + host + "/compliance").get("containsGroup").asBoolean());
   }

   @Test
   public void scansOfEachKindOfObject() throws Exception {
      String folder = "/folders/" + uid("Folder", "group-d1");
      for (String path : new String[] { "/datacenters/" + DATACENTER + "?scan", folder + "?scan&folderType=RootFolder",
            "/folders/" + uid("Folder", "group-h4") + "?scan&folderType=HostFolder",
            "/folders/" + uid("Folder", "group-v3") + "?scan&folderType=VirtualMachineFolder",
            "/vms/" + uid("VirtualMachine", "vm-20") + "?scan", "/datacenters/scan?targetIds=" + DATACENTER,
            "/folders/scan?targetIds=" + uid("Folder", "group-h4") + "&folderType=HostFolder" }) {
         assertTrue(path, post(path));
      }
      assertTrue(call("POST", 200, "/vcobjects/" + CLUSTER + "/scan", "{\"scanForPatches\":true}").get("success").asBoolean());
      assertEquals("Scan model is invalid", call("POST", 200, "/vcobjects/" + CLUSTER + "/scan", "{}").get("errorMessage").asText());
      assertFalse(call("POST", 500, folder + "?scan&folderType=Other", null).get("success").asBoolean());
      JsonNode unknown = call("POST", 500, "/vapps/" + uid("VirtualApp", "resgroup-1") + "?scan", null);
      assertEquals("MANAGED_OBJECT_NOT_FOUND", unknown.get("errorKind").asText());
   }

   @Test
   public void scheduledScanIsATaskOfTheInventoryServer() throws Exception {
      String spec = "{\"taskName\":\"Nightly scan\",\"enabled\":true,\"startAtTime\":\"2030-01-01T01:00:00Z\","
            + "\"everyValue\":1,\"everyUnit\":\"days\",\"scanModel\":{\"scanForPatches\":true}}";
      String path = "/vcobjects/" + CLUSTER + "?scheduleScan";
      assertTrue(call("POST", 200, path, spec).get("success").asBoolean());
      JsonNode again = call("POST", 200, path, spec);
      assertFalse(again.get("success").asBoolean());
      assertTrue(again.get("errorMessage").asText().contains("Nightly scan"));
   }

   @Test
   public void vmToolsAndHardwareListsAnswerFromTheInventory() throws Exception {
      assertTrue(post("/vms/" + uid("VirtualMachine", "vm-21") + "/enableVmCompliance"));
      JsonNode tools = get("/hosts/" + uid("HostSystem", "host-10") + "/vmToolsList");
      assertEquals(Map.of("web-01", "UP_TO_DATE", "db-01", "UPGRADE_AVAILABLE"), by(tools.get("items"), "vmName", "vmToolsStatus"));
      JsonNode hardware = get("/clusters/" + CLUSTER + "/vmHardwareList").get("items");
      assertEquals("UPGRADE_AVAILABLE", by(hardware, "vmName", "status").get("db-01"));
      assertEquals("host-01.local", by(hardware, "vmName", "hostName").get("db-01"));
      JsonNode clusters = get("/hosts/" + DATACENTER + "/vmHardwareClustersList").get("items").get(0);
      assertEquals(1, clusters.get("vmsForUpgradeCount").asInt());
      assertEquals(3, clusters.get("vmsCount").asInt());
      assertEquals(2, get("/vcobjects/" + DATACENTER + "/vmToolsStatisticsList").get("items").get(0).get("vmsForUpgradeCount").asInt());
      assertEquals("UPGRADE_AVAILABLE", get("/vcobjects/" + uid("VirtualMachine", "vm-21") + "/vmHardwareCompliance").get(0)
            .get("hardwareStatus").asText());
   }

   @Test
   public void vmScansAndToolsUpgradeOnReboot() throws Exception {
      String vm = uid("VirtualMachine", "vm-22");
      assertTrue(post("/vms/" + vm + "/enableVmCompliance"));
      assertTrue(post("/hosts/" + uid("HostSystem", "host-11") + "?scanVmTools"));
      assertTrue(post("/clusters/" + CLUSTER + "?scanVmHardware"));
      JsonNode compliance = get("/vms/" + vm + "/compliance");
      assertNotNull(compliance.get("vmToolsComplianceModel").get("lastScanTime").numberValue());
      assertEquals("UPGRADE_AVAILABLE", compliance.get("vmToolsComplianceModel").get("vmToolsStatus").asText());
      assertTrue(compliance.get("vmComplianceStatsModel").get("hasVmBaselines").asBoolean());
      assertFalse(get("/vcobjects/" + vm + "/vmToolsCompliance").get(0).get("autoUpdateOnReboot").asBoolean());
      assertTrue(call("POST", 200, "/vms/autoUpdateOnReboot", "{\"targetUris\":[\"" + vm + "\"],\"autoUpdateOnReboot\":true}")
            .get("success").asBoolean());
      assertTrue(get("/vcobjects/" + vm + "/vmToolsCompliance").get(0).get("autoUpdateOnReboot").asBoolean());
   }

   @Test
   public void webSocketGetsRefreshWhenAScanCompletes() throws Exception {
      BlockingQueue<String> messages = new LinkedBlockingQueue<>();
      Session session = ContainerProvider.getWebSocketContainer().connectToServer(new Endpoint() {
         @Override
         public void onOpen(Session session, EndpointConfig config) {
            session.addMessageHandler(new MessageHandler.Whole<String>() {
               @Override
               public void onMessage(String message) {
                  messages.add(message);
               }
            });
         }
      }, ClientEndpointConfig.Builder.create().build(), URI.create("ws://" + base + "/vum-websocket"));
      assertTrue(post("/hosts/" + uid("HostSystem", "host-11") + "?scan"));
      assertEquals("REFRESH", messages.poll(10, TimeUnit.SECONDS));
      session.close();
   }
}
