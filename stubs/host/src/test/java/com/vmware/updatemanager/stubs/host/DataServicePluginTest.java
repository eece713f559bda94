package com.vmware.updatemanager.stubs.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.Test;

/** The data-service plugin's first jobs, through its providers as its Spring XML joins them. */
public class DataServicePluginTest extends HostTestSupport {

   @Test
   public void integrityServerProperties() throws Exception {
      JsonNode values = properties(VUM, "name,virtualCenter,virtualCenter.name");
      assertEquals("localhost", values.get("name").asText());
      assertEquals("localhost", values.get("virtualCenter.name").asText());
      assertEquals("urn:vmomi:Folder:group-d1:" + GUID, values.get("virtualCenter").get("value").asText());
   }

   @Test
   public void grantedPrivilegesAreThoseOfTheRootFolder() throws Exception {
      JsonNode server = property(VUM, "grantedPrivileges");
      assertTrue(server.toString().contains("VcIntegrity.Baseline.com.vmware.vcIntegrity.ManageBaselines"));
      assertEquals(server, property("urn:vum:Baseline:" + GUID + ":1", "grantedPrivileges"));
   }

   @Test
   public void dataQueryFiltersByProperty() throws Exception {
      JsonNode found = JSON.readTree(read(open("/dataservice/data?type=vum:VcIntegrity&property=name&value=LOCAL"
            + "&comparator=TEXTUALLY_MATCHES&properties=virtualCenter.name")));
      assertEquals(1, found.size());
      assertEquals("urn:vum%3AVcIntegrity:" + GUID, found.get(0).get("resourceObject").asText());
      assertEquals("localhost", found.get(0).get("properties").get(0).get("value").asText());
      assertEquals(0, JSON.readTree(read(open("/dataservice/data?type=vum:VcIntegrity&property=name&value=other"))).size());
   }

   @Test
   public void notificationsAndRecall() throws Exception {
      JsonNode notifications = property(VUM, "notifications");
      assertEquals(2, notifications.size());
      assertEquals("alert", notifications.get(1).get("severity").asText());
      assertTrue(notifications.get(1).get("isAlarm").asBoolean());
      assertFalse(notifications.get(0).get("isAlarm").asBoolean());
      String recall = "urn:vum:Notification:" + GUID + ":102";
      assertTrue(property(recall, "notificationDetails").get("hasEmailSubscriptions").asBoolean());
      JsonNode details = property(recall, "patchRecallDetails");
      assertEquals("EXT-NIC-3", details.get("recalledPatches").get(0).get("idByVendor").asText());
      assertEquals(2, details.get("affectedHosts").size());
      assertEquals("No fix is available yet.", details.get("resolutionSummary").asText());
   }

   @Test
   public void scheduledTaskAdditionalData() throws Exception {
      JsonNode data = property("urn:vum:ScheduledTaskManager:" + GUID, "scheduledTaskAdditionalData",
            "\"" + uid("ScheduledTask", "schedule-2") + "\"");
      assertEquals("com.vmware.vcIntegrity.CheckNotificationTask", data.get("action").get("taskTypeId").asText());
   }

   @Test
   public void fileUploadLogsInAndUploads() throws Exception {
      String path = "/vum/fileupload/vcGuid=" + GUID;
      String[] answers = new String[2];
      for (int i = 0; i < 2; i++) {
         answers[i] = read(sendFile(path, "file-data", "bundle.zip", "bundle content"));
      }
      assertTrue(answers[0], answers[0].matches(".*<statusCode>1001</statusCode>.*<file-id>[0-9a-f]{64}</file-id>.*"));
      assertTrue(answers[1], answers[1].contains("<statusCode>1002</statusCode>"));
      assertTrue(read(open(path)).contains("<statusCode>5002</statusCode>"));
   }
}
