package com.vmware.updatemanager.stubs.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.time.Instant;

import org.junit.Test;

/** The settings and download-source jobs of the REST plugin, through its web app as the launcher runs it. */
public class SettingsTest extends HostTestSupport {

   private static final String NODE = REST + "/nodes/" + GUID;
   private static final String HOST = REST + "/vcobjects/" + uid("HostSystem", "host-10");

   private static void ok(String path, String body) throws Exception {
      assertTrue(path, call(200, path, body).get("success").asBoolean());
   }

   @Test
   public void remediationSettingsAreReadBackAndNeedKnownActions() throws Exception {
      ok(NODE + "/remediationSettings", "{'preRemediationPowerAction':'PowerOffVMs','failureAction':'Retry','retryDelayInSec':600,"
            + "'numberOfRetries':5,'evacuateOfflineVMs':true,'disconnectRemovableDevices':true}");
      JsonNode settings = call(200, HOST + "/remediationSettings", null);
      assertEquals("PowerOffVMs", settings.get("preRemediationPowerAction").asText());
      assertEquals(10, settings.get("retryDelayMinutes").asInt());
      assertEquals(5, settings.get("numberOfRetries").asInt());
      assertTrue(settings.get("evacuateOfflineVMs").asBoolean() && settings.get("disableDpm").asBoolean());
      assertEquals(3, settings.get("allPreRemediatePowerActions").size());
      call(500, NODE + "/remediationSettings", "{'preRemediationPowerAction':'Reboot','failureAction':'Retry'}");
      assertEquals(settings, call(200, NODE + "/remediationSettings", null));
   }

   @Test
   public void scheduledTasksFollowTheirSettings() throws Exception {
      ok(NODE + "?patchDownloads", "{'enabled':true,'taskName':'Downloads','sendEmailTo':'ops@example.local',"
            + "'startAtTime':'2090-01-07T04:30:00Z','everyValue':2,'everyUnit':'weeks'}");
      JsonNode downloads = call(200, NODE + "/patchDownloads", null);
      assertEquals("ops@example.local", downloads.get("sendEmailTo").asText());
      assertEquals("weeks", downloads.get("everyUnit").asText());
      assertEquals(2, downloads.get("everyValue").asInt());
      assertEquals(Instant.parse("2090-01-07T04:30:00Z").toEpochMilli(), downloads.get("nextRunTime").asLong());
      ok(NODE + "?recallNotifications", "{'enabled':false,'taskName':'Checks','startAtTime':'2024-01-01T00:15:00Z',"
            + "'everyValue':12,'everyUnit':'hours'}");
      JsonNode checks = call(200, NODE + "/recallNotifications", null);
      assertFalse(checks.get("enabled").asBoolean());
      assertEquals("hours", checks.get("everyUnit").asText());
      assertTrue(checks.get("nextRunTime").isNull());
   }

   @Test
   public void networkAndIpSettings() throws Exception {
      assertTrue(call(200, NODE + "/ipSettings", null).get("ipAddresses").toString().contains("\"127.0.0.1\""));
      ok(NODE + "?networkSettings", "{'serverWebIp':'127.0.0.2'}");
      JsonNode network = call(200, NODE + "/networkSettings", null);
      assertEquals("127.0.0.2", network.get("serverWebIp").asText());
      assertEquals(Launcher.port(server), network.get("serverSoapPort").asInt());
   }

   @Test
   public void proxySettingsAndTheirTest() throws Exception {
      String proxy = "{'useProxy':true,'server':'127.0.0.1','port':1,'requiresAuthentication':true,'username':'u','password':'p'}";
      ok(NODE + "?proxySettings", proxy);
      JsonNode settings = call(200, NODE + "/proxySettings", null);
      assertEquals(1, settings.get("port").asInt());
      assertTrue(settings.get("requiresAuthentication").asBoolean());
      assertEquals("DUMMY_PASSWORD", settings.get("password").asText());
      JsonNode unreachable = call(200, NODE + "?proxySettingsTest", proxy);
      assertEquals(0, unreachable.get("reachableUrls").size());
      assertEquals(2, unreachable.get("unReachableUrls").size());
      JsonNode reachable = call(200, NODE + "?proxySettingsTest", "{'useProxy':true,'server':'localhost','port':" + Launcher.port(server)
            + ",'requiresAuthentication':true,'username':'u','password':'p'}");
      assertEquals(2, reachable.get("reachableUrls").size());
   }

   @Test
   public void vmRollbackSettings() throws Exception {
      ok(NODE + "?vmRollbackSettings", "{'isCreateSnapshotsEnabled':true,'hoursToKeepSnapshots':5,'doNotDeleteSnapshots':true}");
      JsonNode settings = call(200, HOST + "/vmRollbackSettings", null);
      assertTrue(settings.get("doNotDeleteSnapshots").asBoolean());
      assertEquals(settings, call(200, NODE + "/vmRollbackSettings", null));
   }

   @Test
   public void downloadSourceLifecycle() throws Exception {
      assertTrue(call(200, NODE + "?validateDownloadSource", "{'url':'" + local + "'}").get("isValid").asBoolean());
      JsonNode malformed = call(200, NODE + "?validateDownloadSource", "{'url':'htp:/no url'}");
      assertFalse(malformed.get("isValid").asBoolean());
      assertTrue(malformed.get("urlTypes").isNull());
      assertTrue(call(200, NODE + "?validateDownloadSource", "{'url':'http://localhost:1/'}").get("invalidErrorMessage").asText().contains("localhost:1"));
      ok(NODE + "?createDownloadSource", "{'url':'" + local + "','description':'Local','urlTypes':['ThirdPartyHostPatches']}");
      assertFalse(call(200, NODE + "?createDownloadSource", "{'url':'" + local + "'}").get("success").asBoolean());
      ok(NODE + "?enableDownloadSource", "{'url':'" + local + "','isEnabled':false}");
      JsonNode sources = call(200, NODE + "/downloadSourcesSettings", null).get("patchSources");
      assertEquals(3, sources.size());
      assertFalse(sources.get(2).get("isEnabled").asBoolean());
      ok(NODE + "?updateDownloadSource", "{'originalUrl':'" + local + "','modifiedSourceItem':{'url':'" + local + "2','description':'Edited','isEnabled':true}}");
      assertEquals("Edited", call(200, NODE + "/downloadSourcesSettings", null).get("patchSources").get(2).get("description").asText());
      assertEquals("[\"CONNECTED\",\"NOT_CONNECTED\",\"UNKNOWN\"]", call(200, NODE + "?patchSourcesConnectivity",
            "{'sourceUrls':['" + local + "2','https://updates.example.com/host/index.xml','no url']}").toString());
      ok(NODE + "?deleteDownloadSource", "{'url':'" + local + "2'}");
      assertFalse(call(200, NODE + "?deleteDownloadSource", "{'url':'https://updates.example.com/host/index.xml'}").get("success").asBoolean());
      ok(NODE + "?changeDownloadSourceType", "{'useIntranetSource':true,'intranetSourceUrl':'" + local + "intranet'}");
      JsonNode settings = call(200, NODE + "/downloadSourcesSettings", null);
      assertEquals(local + "intranet", settings.get("intranetSourceUrl").asText());
      assertEquals(2, settings.get("patchSources").size());
   }
}
