package com.vmware.updatemanager.stubs.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.Test;

/** The REST plugin's first jobs, through its web app as the launcher runs it. */
public class LauncherTest extends HostTestSupport {

   @Test
   public void serversAndCapabilities() throws Exception {
      JsonNode servers = get("/vcenters");
      assertEquals(1, servers.size());
      assertEquals(GUID, servers.get(0).get("nodeId").asText());
      assertEquals("inventory.local", servers.get(0).get("name").asText());
      assertTrue(servers.get(0).get("isSupported").asBoolean());
      JsonNode capability = get("/vcenters/" + GUID + "/capability");
      assertTrue(capability.get("overallUpdateComplianceSupported").asBoolean());
      assertTrue(capability.get("parallelRemediationOfMMHostsSupported").asBoolean());
      assertEquals(capability, get("/vcobjects/" + uid("HostSystem", "host-10") + "/capability"));
      assertTrue(get("/vcobjects/" + uid("HostSystem", "host-10") + "/isUpdateSupported").asBoolean());
      assertEquals(0, get("/nodes/" + GUID + "/supportedEsxiVersions").size());
   }

   @Test
   public void namesAndPrivileges() throws Exception {
      assertEquals("host-01.local", get("/vcobjects/" + uid("HostSystem", "host-10") + "/name").get("value").asText());
      assertEquals("web-01", get("/vcobjects/" + uid("VirtualMachine", "vm-20") + "/name").get("value").asText());
      JsonNode inherited = get("/vcobjects/" + uid("HostSystem", "host-10") + "/grantedPrivileges");
      assertTrue(inherited.get("isImportPrivilegeGranted").asBoolean() && inherited.get("isStagePrivilegeGranted").asBoolean());
      JsonNode own = get("/vcobjects/" + uid("HostSystem", "host-12") + "/grantedPrivileges");
      assertTrue(own.get("isScanPrivilegeGranted").asBoolean());
      assertFalse(own.get("isRemediatePrivilegeGranted").asBoolean());
   }

   @Test
   public void hostAndContainerInfo() throws Exception {
      JsonNode host = get("/hosts/" + uid("HostSystem", "host-10"));
      assertEquals("7.0.3", host.get("release").asText());
      assertEquals(19193900L, host.get("build").asLong());
      assertEquals("ON", host.get("quickBootMode").asText());
      JsonNode software = get("/hosts/" + uid("HostSystem", "host-10") + "/installedSoftware");
      assertEquals(2, software.size());
      assertEquals("HV-703-SEC-01", software.get(0).get("idByVendor").asText());
      assertEquals(2, get("/clusters/" + uid("ClusterComputeResource", "domain-c8")).get("hostCountByVersion").get("7.0.3").asInt());
      JsonNode datacenter = get("/datacenters/" + uid("Datacenter", "datacenter-2")).get("hostCountByVersion");
      assertEquals(2, datacenter.get("7.0.3").asInt());
      assertEquals(1, datacenter.get("6.7.0").asInt());
   }

   @Test
   public void unknownObjectAnswersErrorJson() throws Exception {
      JsonNode error = call("GET", 500, REST + "/vcobjects/" + uid("HostSystem", "host-99") + "/name", null);
      assertFalse(error.get("success").asBoolean());
      assertEquals("UNEXPECTED", error.get("errorKind").asText());
   }
}
