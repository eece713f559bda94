package com.vmware.updatemanager.stubs.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Set;

import org.junit.Test;

/**
 * The REST plugin's patch, file import, image and notification jobs and its upload servlet,
 * through its web app as the launcher runs it.
 */
public class PatchesImagesTest extends HostTestSupport {

   private static final String NODE = "/nodes/" + GUID;
   private static final String HOST = uid("HostSystem", "host-10");
   private static final String PATCH_FILE = "{'updates': [{'idByVendor': 'HV-703-SEC-07', 'vendor': 'Example vendor',"
         + " 'title': 'Offline security fix', 'severity': 'Critical', 'hostUpdateCategory': 'SecurityFix', 'bundleType': 'Patch',"
         + " 'targetType': 'HOST', 'os': [{'version': '7.0.3', 'displayName': 'Hypervisor 7.0.3'}]}]}";
   private static final String IMAGE_FILE = "{'image': {'upgradeReleaseKey': 'hv-8.0.3-24022510', 'name': 'Hypervisor',"
         + " 'profileName': 'HV-8.0.3-standard', 'version': '8.0.3', 'vendor': 'Example vendor', 'build': 24022510,"
         + " 'dateOfRelease': '2024-06-25', 'softwarePackages': [{'name': 'hv-base', 'dateOfRelease': '2024-06-25'}]}}";

   /** Posts the file to the upload servlet with the headers it reads; its response. */
   private static JsonNode upload(String content, String type) throws Exception {
      return call("POST", 200, "/ui/vum-ui/upload/", content, "vcGuid", GUID, "nodeId", GUID, "file-name", "file.json",
            "file-type", type, "file-size", String.valueOf(content.length())).get("response");
   }

   /** Uploads the file, then imports it with the encrypted file id (uploadPatch or uploadImage). */
   private static JsonNode uploadAndImport(String content, String type, String operation) throws Exception {
      JsonNode uploaded = upload(content, type);
      assertEquals(1001, uploaded.get("statusCode").asInt());
      return post(NODE + "?" + operation, "{'filePath': '" + uploaded.get("file-id").asText() + "', 'vcServerGuid': '"
            + GUID + "', 'importFromUrl': false}");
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
      assertTrue(succeeds(NODE + "/baselines?create", "{'name': 'Picked', 'content': 'PATCH', 'updateIds': [2]}"));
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
      assertTrue(succeeds(NODE + "?downloadPatches", null));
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
      assertEquals(5002, call("POST", 200, "/ui/vum-ui/upload/", "{}", "nodeId", GUID).get("response").get("statusCode").asInt());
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
      assertFalse(call("DELETE", 200, REST + NODE + "/images/hv-8.0.3-24022510", null).get("success").asBoolean());
      assertTrue(call("DELETE", 200, REST + NODE + "/images/hv-8.0.2-22380479", null).get("success").asBoolean());
      assertEquals(Set.of("hv-8.0.3-24022510"), values(get(NODE + "/images"), "key"));
      call("GET", 500, REST + NODE + "/images/hv-8.0.2-22380479", null);
   }

   @Test
   public void notificationsListDetailsAndCheck() throws Exception {
      assertTrue(values(get(NODE + "/notifications"), "idByVendor").containsAll(Set.of("NOTE-2024-01", "RECALL-EXT-NIC-3")));
      JsonNode recall = get(NODE + "/notifications/102");
      assertEquals("RECALLED", recall.get("recalledPatches").get(0).get("recallStatus").asText());
      assertEquals(Set.of("host-01.local", "host-03.local"), values(recall.get("affectedHosts"), "name"));
      assertTrue(succeeds(NODE + "?checkNotifications", null));
      assertTrue(values(get(NODE + "/notifications"), "idByVendor").contains("FIX-EXT-NIC-3"));
      assertEquals("FIXED", get(NODE + "/notifications/103").get("recalledPatches").get(0).get("recallStatus").asText());
   }
}
