package com.vmware.updatemanager.stubs.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/** Firmware and vendor tools of a cluster, and the firmware upload servlet, through the REST plugin's web app. */
public class FirmwareTest extends HostTestSupport {

   private static final String CLUSTER = uid("ClusterComputeResource", "domain-c8");
   private static final String HOST = uid("HostSystem", "host-10");

   @Test
   public void clusterListsPendingFirmwareAndImportsIt() throws Exception {
      assertEquals(Map.of("Storage controller firmware 4.1", "false", "Disk firmware 2.3", "false"),
            by(get("/clusters/" + CLUSTER + "/firmwareUpdates"), "name", "imported"));
      assertEquals("reboot", get("/hosts/" + HOST + "/firmwareUpdates").get(0).get("impact").get(1).asText());
      assertTrue(get("/hosts/" + HOST + "/hasPendingFirmwareUpdates").asBoolean());
      assertFalse(get("/clusters/" + CLUSTER + "/firmwareImportedStatePerHost").get("hostToImported").get(HOST).asBoolean());
      JsonNode details = get("/clusters/" + CLUSTER + "/firmwareDetails");
      assertEquals(2, details.get("downloadUrls").size());
      assertTrue(details.get("uploadUrl").asText().contains("uploadUrl=http://localhost:" + Launcher.port(server) + "/vsanHealth/health/upload/"));

      assertTrue(succeeds("/hosts/" + HOST + "?importFirmware", null));
      JsonNode imported = get("/clusters/" + CLUSTER + "/firmwareImportedStatePerHost").get("hostToImported");
      assertTrue(imported.get(HOST).asBoolean() && imported.get(uid("HostSystem", "host-11")).asBoolean());
      assertEquals("true", by(get("/clusters/" + CLUSTER + "/firmwareUpdates"), "name", "imported").get("Disk firmware 2.3"));
   }

   @Test
   public void vendorToolsInstallFromDownloadAndFromUploadedFile() throws Exception {
      assertEquals("Vendor tool 1.2", get("/hosts/" + HOST + "/vendorToolDetails").get("downloadUrls").get(0).get("name").asText());
      assertTrue(succeeds("/hosts/" + HOST + "?importAndInstallVib", null));
      Map<String, String> tools = new HashMap<>();
      property(CLUSTER, "updates").get("updateItems").forEach(item -> {
         if ("tool".equals(item.path("vibType").asText())) {
            tools.put(item.get("host").get("value").asText(), item.get("present").asText());
         }
      });
      assertEquals(Map.of("host-10", "true", "host-11", "false"), tools);
      assertTrue(get("/hosts/" + HOST + "/hasPendingVendorToolUpdates").get("value").asBoolean());

      String upload = "/ui/vum-ui/firmware-upload/?installVib=true&clusterUri=";
      String tool = "vendor-tool 1.2\n";
      assertEquals(500, JSON.readTree(read(sendFile(upload, "file", "tool.vib", tool))).get("response").get("statusCode").asInt());
      assertEquals("OK", JSON.readTree(read(sendFile(upload + CLUSTER, "file", "tool.vib", tool))).get("response").get("message").asText());
      assertFalse(get("/clusters/" + CLUSTER + "/hasPendingVendorToolUpdates").get("value").asBoolean());
   }

   @Test
   public void recommendationMakesFirmwareBaselineGroup() throws Exception {
      assertTrue(get("/clusters/" + CLUSTER + "/isBaselineRecommendationAvailable").get("value").asBoolean());
      int group = get("/clusters/" + CLUSTER + "/getBaselineRecommendation").get("value").get("baselineGroup").asInt();
      assertEquals(group, get("/clusters/" + CLUSTER + "/getBaselineRecommendation").get("value").get("baselineGroup").asInt());
      JsonNode firmwareBaselines = get("/vcobjects/" + CLUSTER + "/baselineGroups/" + group + "/firmwareBaselines");
      assertEquals(1, firmwareBaselines.size());
      assertEquals(2, get("/nodes/" + GUID + "/baselines/" + firmwareBaselines.get(0).asInt() + "/firmwareUpdates").size());
      assertEquals(2, get("/nodes/" + GUID + "/baselineGroups/" + group + "/firmware").size());
      assertEquals(1, get("/hosts/" + HOST + "/baselineGroups/" + group + "/firmware").size());
      assertEquals("NON_COMPLIANT", get("/hosts/" + HOST + "/firmwareCompliance").get("complianceStatus").asText());
      assertTrue(get("/vcobjects/" + uid("Folder", "group-d1") + "/vsanFirmwareAvailable").get("value").asBoolean());
   }

   @Test
   public void objectsWithoutTheIntegration() throws Exception {
      String cluster = uid("ClusterComputeResource", "domain-c9");
      assertTrue(get("/vcobjects/" + CLUSTER + "/vsanFirmwareAvailable").get("value").asBoolean());
      assertFalse(get("/vcobjects/" + cluster + "/vsanFirmwareAvailable").get("value").asBoolean());
      assertFalse(get("/vcobjects/" + uid("HostSystem", "host-12") + "/vsanFirmwareAvailable").get("value").asBoolean());
      assertEquals(0, get("/clusters/" + cluster + "/firmwareUpdates").size());
      assertFalse(get("/clusters/" + cluster + "/isBaselineRecommendationAvailable").get("value").asBoolean());
      JsonNode result = post("/clusters/" + cluster + "?importAndInstallVib", null);
      assertFalse(result.get("success").asBoolean());
      assertTrue(result.get("errorMessage").asText().contains("no cluster with the firmware integration"));
   }
}
