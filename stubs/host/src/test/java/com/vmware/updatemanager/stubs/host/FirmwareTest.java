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
import java.util.HashMap;
import java.util.Map;

import org.eclipse.jetty.server.Server;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Firmware and vendor tools of a cluster, and the firmware upload servlet, through the REST plugin's web app. */
public class FirmwareTest {

   private static final String GUID = "5c2e8b4a-1f3d-4e6a-9b7c-2d8f0a1e3c55";
   private static final String CLUSTER = uid("ClusterComputeResource", "domain-c8");
   private static final String HOST = uid("HostSystem", "host-10");
   private static Server server;
   private static String base;

   @BeforeClass
   public static void start() throws Exception {
      server = Launcher.start(0);
      base = "http://localhost:" + Launcher.port(server);
   }

   @AfterClass
   public static void stop() throws Exception {
      server.stop();
   }

   private static String uid(String type, String id) {
      return "urn:vmomi:" + type + ":" + id + ":" + GUID;
   }

   private static JsonNode call(String method, String path, String contentType, byte[] body) throws Exception {
      HttpURLConnection connection = (HttpURLConnection) new URL(base + path).openConnection();
      connection.setRequestMethod(method);
      if (body != null) {
         connection.setDoOutput(true);
         connection.setRequestProperty("Content-Type", contentType);
         try (OutputStream out = connection.getOutputStream()) {
            out.write(body);
         }
      }
      try (InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream()) {
         return new ObjectMapper().readTree(in);
      }
   }

   private static JsonNode get(String path) throws Exception {
      return call("GET", "/ui/vum-ui/rest" + path, null, null);
   }

   private static JsonNode post(String path) throws Exception {
      return call("POST", "/ui/vum-ui/rest" + path, null, null);
   }

   private static Map<String, String> by(JsonNode items, String key, String field) {
      Map<String, String> result = new HashMap<>();
      items.forEach(item -> result.put(item.get(key).asText(), item.get(field).asText()));
      return result;
   }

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

      assertTrue(post("/hosts/" + HOST + "?importFirmware").get("success").asBoolean());
      JsonNode imported = get("/clusters/" + CLUSTER + "/firmwareImportedStatePerHost").get("hostToImported");
      assertTrue(imported.get(HOST).asBoolean() && imported.get(uid("HostSystem", "host-11")).asBoolean());
      assertEquals("true", by(get("/clusters/" + CLUSTER + "/firmwareUpdates"), "name", "imported").get("Disk firmware 2.3"));
   }

   @Test
   public void vendorToolsInstallFromDownloadAndFromUploadedFile() throws Exception {
      assertEquals("Vendor tool 1.2", get("/hosts/" + HOST + "/vendorToolDetails").get("downloadUrls").get(0).get("name").asText());
      assertTrue(post("/hosts/" + HOST + "?importAndInstallVib").get("success").asBoolean());
      Map<String, String> tools = new HashMap<>();
      call("GET", "/dataservice/properties?properties=updates&object=" + CLUSTER, null, null).get(0).get("value")
            .get("updateItems").forEach(item -> {
               if ("tool".equals(item.path("vibType").asText())) {
                  tools.put(item.get("host").get("value").asText(), item.get("present").asText());
               }
            });
      assertEquals(Map.of("host-10", "true", "host-11", "false"), tools);
      assertTrue(get("/hosts/" + HOST + "/hasPendingVendorToolUpdates").get("value").asBoolean());

      String upload = "/ui/vum-ui/firmware-upload/?installVib=true&clusterUri=";
      byte[] file = ("--b\r\nContent-Disposition: form-data; name=\"file\"; filename=\"tool.vib\"\r\n\r\n"
            + "vendor-tool 1.2\n\r\n--b--\r\n").getBytes(StandardCharsets.UTF_8);
      assertEquals(500, call("POST", upload, "multipart/form-data; boundary=b", file).get("response").get("statusCode").asInt());
      assertEquals("OK", call("POST", upload + CLUSTER, "multipart/form-data; boundary=b", file).get("response").get("message").asText());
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
      JsonNode result = post("/clusters/" + cluster + "?importAndInstallVib");
      assertFalse(result.get("success").asBoolean());
      assertTrue(result.get("errorMessage").asText().contains("no cluster with the firmware integration"));
   }
}
