package com.vmware.updatemanager.stubs.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.eclipse.jetty.server.Server;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The data-service plugin's first jobs, through its providers as its Spring XML joins them. */
public class DataServicePluginTest {

   private static final String GUID = "5c2e8b4a-1f3d-4e6a-9b7c-2d8f0a1e3c55";
   private static final String VUM = "urn:vum:VcIntegrity:" + GUID;
   private static final ObjectMapper JSON = new ObjectMapper();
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

   private static HttpURLConnection open(String path) throws Exception {
      return (HttpURLConnection) new URL(base + path).openConnection();
   }

   private static String read(HttpURLConnection connection) throws Exception {
      try (InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream()) {
         return new String(in.readAllBytes(), StandardCharsets.UTF_8);
      }
   }

   /** The values of the properties of an object (with the parameter as JSON, if any), by property name. */
   private static JsonNode properties(String object, String properties, String... parameter) throws Exception {
      HttpURLConnection connection = open("/dataservice/properties?object=" + object + "&properties=" + properties
            + (parameter.length > 0 ? "&parameter=" + URLEncoder.encode(parameter[0], StandardCharsets.UTF_8) : ""));
      assertEquals(200, connection.getResponseCode());
      ObjectNode result = JSON.createObjectNode();
      JSON.readTree(read(connection)).forEach(value -> result.set(value.get("propertyName").asText(), value.get("value")));
      return result;
   }

   @Test
   public void integrityServerProperties() throws Exception {
      JsonNode values = properties(VUM, "name,virtualCenter,virtualCenter.name");
      assertEquals("localhost", values.get("name").asText());
      assertEquals("localhost", values.get("virtualCenter.name").asText());
      assertEquals("urn:vmomi:Folder:group-d1:" + GUID, values.get("virtualCenter").get("value").asText());
   }

   @Test
   public void grantedPrivilegesAreThoseOfTheRootFolder() throws Exception {
      JsonNode server = properties(VUM, "grantedPrivileges").get("grantedPrivileges");
      assertTrue(server.toString().contains("VcIntegrity.Baseline.com.vmware.vcIntegrity.ManageBaselines"));
      assertEquals(server, properties("urn:vum:Baseline:" + GUID + ":1", "grantedPrivileges").get("grantedPrivileges"));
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
      JsonNode notifications = properties(VUM, "notifications").get("notifications");
      assertEquals(2, notifications.size());
      assertEquals("alert", notifications.get(1).get("severity").asText());
      assertTrue(notifications.get(1).get("isAlarm").asBoolean());
      assertFalse(notifications.get(0).get("isAlarm").asBoolean());
      String recall = "urn:vum:Notification:" + GUID + ":102";
      assertTrue(properties(recall, "notificationDetails").get("notificationDetails").get("hasEmailSubscriptions").asBoolean());
      JsonNode details = properties(recall, "patchRecallDetails").get("patchRecallDetails");
      assertEquals("EXT-NIC-3", details.get("recalledPatches").get(0).get("idByVendor").asText());
      assertEquals(2, details.get("affectedHosts").size());
      assertEquals("No fix is available yet.", details.get("resolutionSummary").asText());
   }

   @Test
   public void scheduledTaskAdditionalData() throws Exception {
      JsonNode data = properties("urn:vum:ScheduledTaskManager:" + GUID, "scheduledTaskAdditionalData",
            "\"urn:vmomi:ScheduledTask:schedule-2:" + GUID + "\"").get("scheduledTaskAdditionalData");
      assertEquals("com.vmware.vcIntegrity.CheckNotificationTask", data.get("action").get("taskTypeId").asText());
   }

   @Test
   public void fileUploadLogsInAndUploads() throws Exception {
      String path = "/vum/fileupload/vcGuid=" + GUID;
      String[] answers = new String[2];
      for (int i = 0; i < 2; i++) {
         HttpURLConnection post = open(path);
         post.setDoOutput(true);
         post.setRequestProperty("Content-Type", "multipart/form-data; boundary=b");
         try (OutputStream out = post.getOutputStream()) {
            out.write(("--b\r\nContent-Disposition: form-data; name=\"file-data\"; filename=\"bundle.zip\"\r\n\r\n"
                  + "bundle content\r\n--b--\r\n").getBytes(StandardCharsets.UTF_8));
         }
         answers[i] = read(post);
      }
      assertTrue(answers[0], answers[0].matches(".*<statusCode>1001</statusCode>.*<file-id>[0-9a-f]{64}</file-id>.*"));
      assertTrue(answers[1], answers[1].contains("<statusCode>1002</statusCode>"));
      assertTrue(read(open(path)).contains("<statusCode>5002</statusCode>"));
   }
}
