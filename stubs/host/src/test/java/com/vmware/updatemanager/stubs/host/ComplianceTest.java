package com.vmware.updatemanager.stubs.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.websocket.Endpoint;
import javax.websocket.EndpointConfig;
import javax.websocket.MessageHandler;
import javax.websocket.Session;

import org.junit.Test;

/** Scans, host and VM compliance and the websocket refresh, through the REST plugin's web app. */
public class ComplianceTest extends HostTestSupport {

   private static final String CLUSTER = uid("ClusterComputeResource", "domain-c8");
   private static final String DATACENTER = uid("Datacenter", "datacenter-2");

   @Test
   public void clusterPatchComplianceIsUnknownUntilScanned() throws Exception {
      String host = uid("HostSystem", "host-10");
      post("/vcobjects/" + CLUSTER + "?attachBaselines", "{\"contextObjectUri\":\"" + CLUSTER + "\",\"baselineIds\":[2]}");
      assertEquals("UNKNOWN", get("/hosts/" + host + "/compliance").get("complianceStatus").asText());
      assertEquals("UNKNOWN", by(get("/clusters/" + CLUSTER + "/baselines/2"), "hostName", "complianceStatus").get("host-01.local"));

      assertTrue(succeeds("/clusters/" + CLUSTER + "?scan", null));
      JsonNode compliance = get("/hosts/" + host + "/compliance");
      assertEquals("NON_COMPLIANT", compliance.get("complianceStatus").asText());
      assertEquals(1, compliance.get("patchesToRemediate").asInt());
      Map<String, String> updates = by(get("/hosts/" + host + "/baselines/2"), "id", "status");
      assertEquals(Map.of("HV-703-BUG-02", "MISSING", "HV-670-BUG-04", "NOT_APPLICABLE"), updates);
      assertEquals(2, get("/clusters/" + CLUSTER + "/compliance").get("nonCompliant").asInt());
      assertEquals("NON_COMPLIANT", get("/vcobjects/" + host + "/summaryCompliance").get("status").asText());
      assertEquals("2", by(get("/hosts/" + host + "/baselines"), "name", "id").get("Non-critical host patches"));
      JsonNode home = get("/vcenters/" + GUID + "/compliance");
      assertEquals(2, home.get("nonCompliantClusterStats").get(0).get("nonCompliantHostsCount").asInt());
   }

   @Test
   public void baselinesOfAnAttachedGroupCountForTheHostsCompliance() throws Exception {
      String host = uid("HostSystem", "host-11");
      String node = "/nodes/" + GUID;
      post(node + "/baselines?create", "{'name':'Fix 2','content':'PATCH','updateIds':[2]}");
      post("/vcobjects/" + host + "?createAndAttachBaselineGroup", "{'contextObjectUri':'" + host
            + "','name':'Host 2 fixes','patchBaselineIds':[" + by(get(node + "/baselines"), "name", "id").get("Fix 2") + "]}");
      String group = by(get(node + "/baselineGroups"), "name", "id").get("Host 2 fixes");
      String details = "/folders/" + uid("Folder", "group-h4") + "/baselineGroups/" + group;
      assertEquals("UNKNOWN", by(get(details), "hostName", "complianceStatus").get("host-02.local"));
      assertTrue(succeeds("/hosts/scan?targetIds=" + host, null));
      assertEquals("NON_COMPLIANT", by(get(details), "hostName", "complianceStatus").get("host-02.local"));
      JsonNode compliance = get("/hosts/" + host + "/compliance");
      assertEquals("NON_COMPLIANT", compliance.get("complianceStatus").asText());
      assertEquals(1, compliance.get("patchesToRemediate").asInt());
      assertTrue(compliance.get("containsGroup").asBoolean());
      assertEquals("NON_COMPLIANT", get("/vcobjects/" + host + "/summaryCompliance").get("status").asText());
      JsonNode view = get("/hosts/" + host + "/baselineGroups/" + group);
      assertEquals("Fix 2", view.get("baselines").get(0).get("name").asText());
      assertFalse(view.get("baselines").get(0).get("isDirectlyAttached").asBoolean());
      assertEquals("MISSING", by(view.get("updates"), "id", "status").get("HV-703-BUG-02"));
   }

   @Test
   public void scansOfEachKindOfObject() throws Exception {
      String folder = "/folders/" + uid("Folder", "group-d1");
      for (String path : new String[] { "/datacenters/" + DATACENTER + "?scan", folder + "?scan&folderType=RootFolder",
            "/folders/" + uid("Folder", "group-h4") + "?scan&folderType=HostFolder",
            "/folders/" + uid("Folder", "group-v3") + "?scan&folderType=VirtualMachineFolder",
            "/vms/" + uid("VirtualMachine", "vm-20") + "?scan", "/datacenters/scan?targetIds=" + DATACENTER,
            "/folders/scan?targetIds=" + uid("Folder", "group-h4") + "&folderType=HostFolder" }) {
         assertTrue(path, succeeds(path, null));
      }
      assertTrue(succeeds("/vcobjects/" + CLUSTER + "/scan", "{\"scanForPatches\":true}"));
      assertEquals("Scan model is invalid", post("/vcobjects/" + CLUSTER + "/scan", "{}").get("errorMessage").asText());
      assertFalse(call("POST", 500, REST + folder + "?scan&folderType=Other", null).get("success").asBoolean());
      JsonNode unknown = call("POST", 500, REST + "/vapps/" + uid("VirtualApp", "resgroup-1") + "?scan", null);
      assertEquals("MANAGED_OBJECT_NOT_FOUND", unknown.get("errorKind").asText());
   }

   @Test
   public void scheduledScanIsATaskOfTheInventoryServer() throws Exception {
      String spec = "{\"taskName\":\"Nightly scan\",\"enabled\":true,\"startAtTime\":\"2030-01-01T01:00:00Z\","
            + "\"everyValue\":1,\"everyUnit\":\"days\",\"scanModel\":{\"scanForPatches\":true}}";
      String path = "/vcobjects/" + CLUSTER + "?scheduleScan";
      assertTrue(succeeds(path, spec));
      JsonNode again = post(path, spec);
      assertFalse(again.get("success").asBoolean());
      assertTrue(again.get("errorMessage").asText().contains("Nightly scan"));
   }

   @Test
   public void vmToolsAndHardwareListsAnswerFromTheInventory() throws Exception {
      assertTrue(succeeds("/vms/" + uid("VirtualMachine", "vm-21") + "/enableVmCompliance", null));
      JsonNode tools = get("/hosts/" + uid("HostSystem", "host-10") + "/vmToolsList");
      assertEquals(Map.of("web-01", "UP_TO_DATE", "db-01", "UPGRADE_AVAILABLE"), by(tools.get("items"), "vmName", "vmToolsStatus"));
      JsonNode hardware = get("/clusters/" + CLUSTER + "/vmHardwareList").get("items");
      assertEquals("UPGRADE_AVAILABLE", by(hardware, "vmName", "status").get("db-01"));
      assertEquals("host-01.local", by(hardware, "vmName", "hostName").get("db-01"));
      JsonNode clusters = get("/hosts/" + DATACENTER + "/vmHardwareClustersList").get("items").get(0);
      assertEquals(2, clusters.get("vmsForUpgradeCount").asInt());
      assertEquals(4, clusters.get("vmsCount").asInt());
      assertEquals(2, get("/vcobjects/" + DATACENTER + "/vmToolsStatisticsList").get("items").get(0).get("vmsForUpgradeCount").asInt());
      assertEquals("UPGRADE_AVAILABLE", get("/vcobjects/" + uid("VirtualMachine", "vm-21") + "/vmHardwareCompliance").get(0)
            .get("hardwareStatus").asText());
   }

   @Test
   public void vmScansAndToolsUpgradeOnReboot() throws Exception {
      String vm = uid("VirtualMachine", "vm-22");
      assertTrue(succeeds("/vms/" + vm + "/enableVmCompliance", null));
      assertTrue(succeeds("/hosts/" + uid("HostSystem", "host-11") + "?scanVmTools", null));
      assertTrue(succeeds("/clusters/" + CLUSTER + "?scanVmHardware", null));
      JsonNode compliance = get("/vms/" + vm + "/compliance");
      assertNotNull(compliance.get("vmToolsComplianceModel").get("lastScanTime").numberValue());
      assertEquals("UPGRADE_AVAILABLE", compliance.get("vmToolsComplianceModel").get("vmToolsStatus").asText());
      assertTrue(compliance.get("vmComplianceStatsModel").get("hasVmBaselines").asBoolean());
      assertFalse(get("/vcobjects/" + vm + "/vmToolsCompliance").get(0).get("autoUpdateOnReboot").asBoolean());
      assertTrue(succeeds("/vms/autoUpdateOnReboot", "{\"targetUris\":[\"" + vm + "\"],\"autoUpdateOnReboot\":true}"));
      assertTrue(get("/vcobjects/" + vm + "/vmToolsCompliance").get(0).get("autoUpdateOnReboot").asBoolean());
   }

   @Test
   public void webSocketGetsRefreshWhenAScanCompletes() throws Exception {
      BlockingQueue<String> messages = new LinkedBlockingQueue<>();
      Session session = webSocket(new Endpoint() {
         @Override
         public void onOpen(Session session, EndpointConfig config) {
            session.addMessageHandler(new MessageHandler.Whole<String>() {
               @Override
               public void onMessage(String message) {
                  messages.add(message);
               }
            });
         }
      });
      assertTrue(succeeds("/hosts/" + uid("HostSystem", "host-11") + "?scan", null));
      assertEquals("REFRESH", messages.poll(10, TimeUnit.SECONDS));
      session.close();
   }
}
