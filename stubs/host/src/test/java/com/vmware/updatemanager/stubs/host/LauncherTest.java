package com.vmware.updatemanager.stubs.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;

import javax.websocket.ClientEndpointConfig;
import javax.websocket.ContainerProvider;
import javax.websocket.Endpoint;
import javax.websocket.EndpointConfig;
import javax.websocket.Session;

import org.eclipse.jetty.server.Server;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The REST plugin's first jobs, through its web app as the launcher runs it. */
public class LauncherTest {

   private static final String GUID = "5c2e8b4a-1f3d-4e6a-9b7c-2d8f0a1e3c55";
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

   private static JsonNode get(int status, String path) throws Exception {
      HttpURLConnection connection = (HttpURLConnection) new URL("http://" + base + "/rest" + path).openConnection();
      assertEquals(path, status, connection.getResponseCode());
      try (InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream()) {
         return new ObjectMapper().readTree(in);
      }
   }

   @Test
   public void serversAndCapabilities() throws Exception {
      JsonNode servers = get(200, "/vcenters");
      assertEquals(1, servers.size());
      assertEquals(GUID, servers.get(0).get("nodeId").asText());
      assertEquals("inventory.local", servers.get(0).get("name").asText());
      assertTrue(servers.get(0).get("isSupported").asBoolean());
      JsonNode capability = get(200, "/vcenters/" + GUID + "/capability");
      assertTrue(capability.get("overallUpdateComplianceSupported").asBoolean());
      assertTrue(capability.get("parallelRemediationOfMMHostsSupported").asBoolean());
      assertEquals(capability, get(200, "/vcobjects/" + uid("HostSystem", "host-10") + "/capability"));
      assertTrue(get(200, "/vcobjects/" + uid("HostSystem", "host-10") + "/isUpdateSupported").asBoolean());
      assertEquals(0, get(200, "/nodes/" + GUID + "/supportedEsxiVersions").size());
   }

   @Test
   public void namesAndPrivileges() throws Exception {
      assertEquals("host-01.local", get(200, "/vcobjects/" + uid("HostSystem", "host-10") + "/name").get("value").asText());
      assertEquals("web-01", get(200, "/vcobjects/" + uid("VirtualMachine", "vm-20") + "/name").get("value").asText());
      JsonNode inherited = get(200, "/vcobjects/" + uid("HostSystem", "host-10") + "/grantedPrivileges");
      assertTrue(inherited.get("isImportPrivilegeGranted").asBoolean() && inherited.get("isStagePrivilegeGranted").asBoolean());
      JsonNode own = get(200, "/vcobjects/" + uid("HostSystem", "host-12") + "/grantedPrivileges");
      assertTrue(own.get("isScanPrivilegeGranted").asBoolean());
      assertFalse(own.get("isRemediatePrivilegeGranted").asBoolean());
   }

   @Test
   public void hostAndContainerInfo() throws Exception {
      JsonNode host = get(200, "/hosts/" + uid("HostSystem", "host-10"));
      assertEquals("7.0.3", host.get("release").asText());
      assertEquals(19193900L, host.get("build").asLong());
      assertEquals("ON", host.get("quickBootMode").asText());
      JsonNode software = get(200, "/hosts/" + uid("HostSystem", "host-10") + "/installedSoftware");
      assertEquals(2, software.size());
      assertEquals("HV-703-SEC-01", software.get(0).get("idByVendor").asText());
      assertEquals(2, get(200, "/clusters/" + uid("ClusterComputeResource", "domain-c8")).get("hostCountByVersion").get("7.0.3").asInt());
      JsonNode datacenter = get(200, "/datacenters/" + uid("Datacenter", "datacenter-2")).get("hostCountByVersion");
      assertEquals(2, datacenter.get("7.0.3").asInt());
      assertEquals(1, datacenter.get("6.7.0").asInt());
   }

   @Test
   public void unknownObjectAnswersErrorJson() throws Exception {
      JsonNode error = get(500, "/vcobjects/" + uid("HostSystem", "host-99") + "/name");
      assertFalse(error.get("success").asBoolean());
      assertEquals("UNEXPECTED", error.get("errorKind").asText());
   }

   @Test
   public void webSocketAcceptsConnection() throws Exception {
      Session session = ContainerProvider.getWebSocketContainer().connectToServer(new Endpoint() {
         @Override
         public void onOpen(Session session, EndpointConfig config) {
         }
      }, ClientEndpointConfig.Builder.create().build(), URI.create("ws://" + base + "/vum-websocket"));
      assertTrue(session.isOpen());
      session.close();
   }
}
