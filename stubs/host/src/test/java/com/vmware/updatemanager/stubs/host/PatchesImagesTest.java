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
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.eclipse.jetty.server.Server;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The REST plugin's patch, file import, image and notification jobs and its upload servlet,
 * through its web app as the launcher runs it.
 */
public class PatchesImagesTest {

   private static final String GUID = "5c2e8b4a-1f3d-4e6a-9b7c-2d8f0a1e3c55";
   private static final String NODE = "/nodes/" + GUID;
   private static final String HOST = "urn:vmomi:HostSystem:host-10:" + GUID;
   private static final String PATCH_FILE = "{'updates': [{'idByVendor': 'HV-703-SEC-07', 'vendor': 'Example vendor',"
         + " 'title': 'Offline security fix', 'severity': 'Critical', 'hostUpdateCategory': 'SecurityFix', 'bundleType': 'Patch',"
         + " 'targetType': 'HOST', 'os': [{'version': '7.0.3', 'displayName': 'Hypervisor 7.0.3'}]}]}";
   private static final String IMAGE_FILE = "{'image': {'upgradeReleaseKey': 'hv-8.0.3-24022510', 'name': 'Hypervisor',"
         + " 'profileName': 'HV-8.0.3-standard', 'version': '8.0.3', 'vendor': 'Example vendor', 'build': 24022510,"
         + " 'dateOfRelease': '2024-06-25', 'softwarePackages': [{'name': 'hv-base', 'dateOfRelease': '2024-06-25'}]}}";
   private static Server server;
   private static String base;

   @BeforeClass
   public static void start() throws Exception {
      server = Launcher.start(0);
      base = "http://localhost:" + Launcher.port(server) + "/ui/vum-ui";
   }

   @AfterClass
   public static void stop() throws Exception {
      server.stop();
   }

   private static JsonNode call(String method, int status, String path, String body, Map<String, String> headers) throws Exception {
      HttpURLConnection connection = (HttpURLConnection) new URL(base + path.replace(" ", "%20")).openConnection();
      connection.setRequestMethod(method);
      headers.forEach(connection::setRequestProperty);
      if (body != null) {
         connection.setDoOutput(true);
         connection.setRequestProperty("Content-Type", "application/json");
         try (OutputStream out = connection.getOutputStream()) {
            out.write(body.replace('\'', '"').getBytes(StandardCharsets.UTF_8));
         }
      }
      assertEquals(path, status, connection.getResponseCode());
      try (InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream()) {
         return new ObjectMapper().readTree(in);
      }
   }

   private static JsonNode get(String path) throws Exception {
      return call("GET", 200, "/rest" + path, null, Map.of());
   }

   private static JsonNode post(String path, String body) throws Exception {
      return call("POST", 200, "/rest" + path, body, Map.of());
   }

   /** Posts the file to the upload servlet with the headers it reads; its response. */
   private static JsonNode upload(String content, String type) throws Exception {
      return call("POST", 200, "/upload/", content, Map.of("vcGuid", GUID, "nodeId", GUID, "file-name", "file.json",
            "file-type", type, "file-size", String.valueOf(content.length()))).get("response");
   }

   /** Uploads the file, then imports it with the encrypted file id (uploadPatch or uploadImage). */
   private static JsonNode uploadAndImport(String content, String type, String operation) throws Exception {
      JsonNode uploaded = upload(content, type);
      assertEquals(1001, uploaded.get("statusCode").asInt());
      return post(NODE + "?" + operation, "{'filePath': '" + uploaded.get("file-id").asText() + "', 'vcServerGuid': '"
            + GUID + "', 'importFromUrl': false}");
   }

   private static Set<String> values(JsonNode list, String field) {
      Set<String> values = new TreeSet<>();
      list.forEach(item -> values.add(item.get(field).asText()));
      return values;
   }

   @Test
   public void patchListsAndSearch() throws Exception {
      assertTrue(values(get(NODE + "/patches"), "idByVendor").containsAll(Set.of("HV-703-SEC-01", "HV-703-BUG-02", "EXT-NIC-3")));
      assertEquals(Set.of("EXT-NIC-3"), values(get(NODE + "/extensions"), "idByVendor"));
      Set<String> matched = values(post(NODE + "/patches?searchMatched",
            "{'vendors': ['Example vendor'], 'severities': ['CRITICAL', 'IMPORTANT']}"), "idByVendor");
      assertTrue(matched.containsAll(Set.of("HV-703-SEC-01", "HV-703-BUG-02")));
      assertFalse(matched.contains("HV-670-BUG-04") || matched.contains("EXT-NIC-3"));
      assertFalse(values(post(NODE + "/patches?searchUnmatched", "{'products': ['Hypervisor 6.7.0']}"), "idByVendor").contains("EXT-NIC-3"));
      assertTrue(get(NODE + "/patchSearchCriteriaDefinitions").get("productsByVendor").get("Example NIC vendor").toString().contains("Hypervisor 6.7.0"));
   }

   @Test
   public void patchDetailsAndAssignments() throws Exception {
      JsonNode details = get(NODE + "/patches/1?patchType=Patch");
      assertEquals("Security fix for the network stack", details.get("description").asText());
      assertEquals(Set.of("Critical host patches"), values(details.get("baselines"), "name"));
      assertTrue(post(NODE + "/baselines?create", "{'name': 'Picked', 'content': 'PATCH', 'updateIds': [2]}").get("success").asBoolean());
      JsonNode assignments = get(NODE + "/patches/4/assignments?targetType=HOST&bundleType=Patch");
      int picked = assignments.get(0).get("id").asInt();
      assertFalse(assignments.get(0).get("assigned").asBoolean());
      post(NODE + "/patches/4/assignments", "{'baselinesToAdd': [" + picked + "]}");
      assertTrue(get(NODE + "/patches/4/assignments?targetType=HOST&bundleType=Patch").get(0).get("assigned").asBoolean());
      post(NODE + "/patches/2/assignments", "{'baselinesToRemove': [" + picked + "]}");
      assertFalse(get(NODE + "/patches/2/assignments?targetType=HOST&bundleType=Patch").get(0).get("assigned").asBoolean());
   }

   @Test
   public void downloadBringsTheSourcesUpdates() throws Exception {
      assertTrue(post(NODE + "?downloadPatches", null).get("success").asBoolean());
      assertTrue(values(get(NODE + "/patches"), "idByVendor").contains("EXT-NIC-4"));
   }

   @Test
   public void uploadedPatchFileImportsOnce() throws Exception {
      assertTrue(uploadAndImport(PATCH_FILE, "Patch", "uploadPatch").get("success").asBoolean());
      assertTrue(values(get(NODE + "/patches"), "idByVendor").contains("HV-703-SEC-07"));
      JsonNode again = uploadAndImport(PATCH_FILE.replace("fix'", "fix again'"), "Patch", "uploadPatch");
      assertEquals("The updates of the file are imported already.", again.get("errorMessage").asText());
   }

   @Test
   public void uploadRefusedWithoutHeadersOrPrivilege() throws Exception {
      assertEquals(5002, call("POST", 200, "/upload/", "{}", Map.of("nodeId", GUID)).get("response").get("statusCode").asInt());
      Inventory.Entity root = Host.current().inventory.entity(Host.current().inventory.ref("group-d1"));
      String[] granted = root.privileges;
      root.privileges = new String[] { "System.View", "System.Read" };
      try {
         assertEquals(5004, upload(PATCH_FILE, "Patch").get("statusCode").asInt());
      } finally {
         root.privileges = granted;
      }
   }

   @Test
   public void imagesImportBaselineAndDelete() throws Exception {
      assertTrue(uploadAndImport(IMAGE_FILE, "Upgrade", "uploadImage").get("success").asBoolean());
      assertEquals(Set.of("hv-8.0.2-22380479", "hv-8.0.3-24022510"), values(get(NODE + "/images"), "key"));
      assertEquals("8.0.3", get(NODE + "/images/hv-8.0.3-24022510").get("version").asText());
      post(NODE + "/baselines?create", "{'name': 'To 8.0.3', 'content': 'IMAGE', 'upgradeReleaseKey': 'hv-8.0.3-24022510'}");
      assertEquals("[\"To 8.0.3\"]", get(NODE + "/baselines/byImage?imageId=hv-8.0.3-24022510").toString());
      int baseline = get(NODE + "/imageBaselines").get(0).get("id").asInt();
      assertEquals("HV-8.0.3-standard", get(NODE + "/baselines/" + baseline + "/image").get("name").asText());
      post("/vcobjects/" + HOST + "?attachBaselines", "{'contextObjectUri': '" + HOST + "', 'baselineIds': [" + baseline + "]}");
      JsonNode attached = get("/hosts/" + HOST + "/baselines/" + baseline + "/image");
      assertEquals("UNKNOWN", attached.get("status").asText());
      assertEquals("hv-8.0.3-24022510", attached.get("image").get("key").asText());
      assertFalse(call("DELETE", 200, "/rest" + NODE + "/images/hv-8.0.3-24022510", null, Map.of()).get("success").asBoolean());
      assertTrue(call("DELETE", 200, "/rest" + NODE + "/images/hv-8.0.2-22380479", null, Map.of()).get("success").asBoolean());
      assertEquals(Set.of("hv-8.0.3-24022510"), values(get(NODE + "/images"), "key"));
      call("GET", 500, "/rest" + NODE + "/images/hv-8.0.2-22380479", null, Map.of());
   }

   @Test
   public void notificationsListDetailsAndCheck() throws Exception {
      assertTrue(values(get(NODE + "/notifications"), "idByVendor").containsAll(Set.of("NOTE-2024-01", "RECALL-EXT-NIC-3")));
      JsonNode recall = get(NODE + "/notifications/102");
      assertEquals("RECALLED", recall.get("recalledPatches").get(0).get("recallStatus").asText());
      assertEquals(Set.of("host-01.local", "host-03.local"), values(recall.get("affectedHosts"), "name"));
      assertTrue(post(NODE + "?checkNotifications", null).get("success").asBoolean());
      assertTrue(values(get(NODE + "/notifications"), "idByVendor").contains("FIX-EXT-NIC-3"));
      assertEquals("FIXED", get(NODE + "/notifications/103").get("recalledPatches").get(0).get("recallStatus").asText());
   }
}
