package com.vmware.updatemanager.stubs.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.time.Instant;

import org.junit.Test;

/** The data-service plugin's settings jobs: SettingsPropertyProviderAdapterImpl and SettingsMutationAdapter through the data service. */
public class DataServiceSettingsTest extends HostTestSupport {

   private static final String HOST_SOURCE = "https://updates.example.com/host/index.xml";
   private static final String PARTNER_SOURCE = "https://updates.example.com/partners/index.xml";

   /** The value of a property of the integrity server. */
   private static JsonNode property(String name) throws Exception {
      return property(VUM, name);
   }

   private static void applied(String specType, String spec) throws Exception {
      assertTrue(specType, mutate("apply", specType, spec, VUM).get("error").isNull());
   }

   private static JsonNode sources() throws Exception {
      return get("/nodes/" + GUID + "/downloadSourcesSettings");
   }

   @Test
   public void clusterSettingsCarryLoadEsxWhileItsFeatureIsOn() throws Exception {
      System.setProperty("feature.LoadEsx", "true");
      try {
         assertFalse(property("esxHostClusterSettings").get("enableLoadEsx").asBoolean());
         applied("EsxHostClusterSettingsData", "{'preRemediationPowerAction':'PowerOffVMs','failureAction':'Retry','retryDelayInSec':7200,"
               + "'numberOfRetries':2,'disconnectRemovableDevices':true,'disableFt':true,'evacuateOfflineVMs':true,'enableLoadEsx':true}");
         JsonNode settings = property("esxHostClusterSettings");
         assertEquals("Power off virtual machines", settings.get("preRemediationPowerActionStr").asText());
         assertEquals("--", settings.get("disconnectRemovableDevicesStr").asText());
         assertEquals("2 hours", settings.get("retryDelayStr").asText());
         assertTrue(settings.get("disableFt").asBoolean() && settings.get("evacuateOfflineVMs").asBoolean());
         assertEquals("Yes", settings.get("enableLoadEsxStr").asText());
         assertFalse(mutate("apply", "EsxHostClusterSettingsData", "{'preRemediationPowerAction':'Reboot','failureAction':'Retry'}", VUM).get("error").isNull());
         assertEquals(settings, property("esxHostClusterSettings"));
      } finally {
         System.clearProperty("feature.LoadEsx");
      }
   }

   @Test
   public void networkSettings() throws Exception {
      assertEquals(String.valueOf(Launcher.port(server)), property("vumServerSoapPort").asText());
      assertEquals(String.valueOf(Launcher.port(server)), property("vumServerWebPort").asText());
      assertTrue(property("ipAddresses").toString().contains("\"127.0.0.1\""));
      applied("NetworkSpec", "{'targetWebIpAddress':'127.0.0.2'}");
      assertEquals("127.0.0.2", property("vumServerWebIp").asText());
      assertEquals("127.0.0.2", get("/nodes/" + GUID + "/networkSettings").get("serverWebIp").asText());
      call(500, "/dataservice/mutation?operation=apply&target=" + VUM + "&specType=NetworkSpec", "{}");
   }

   @Test
   public void proxySettingsAndTheirValidation() throws Exception {
      applied("ProxySettingsData", "{'useProxy':true,'server':'127.0.0.1','port':3128,'username':'u','password':'p'}");
      JsonNode settings = property("proxySettings");
      assertEquals("3128", settings.get("portLabel").asText());
      assertTrue(settings.get("requiresAuthentication").asBoolean());
      assertEquals("pass", mutate("validate", "ProxySettingsData", "{'useProxy':true,'server':'localhost','port':"
            + Launcher.port(server) + ",'requiresAuthentication':true,'username':'u','password':'p'}", VUM).get("result").get("name").asText());
      assertEquals("fail", mutate("validate", "ProxySettingsData", "{'useProxy':false}", VUM).get("result").get("name").asText());
   }

   @Test
   public void vmRollbackSettings() throws Exception {
      applied("VmRemediationRollbackData", "{'isCreateSnapshotsEnabled':true,'hoursToKeepSnaphots':5,'doNotDeleteSnapshots':true}");
      JsonNode settings = property("vmRemediationRollbackSettings");
      assertTrue(settings.get("doNotDeleteSnapshots").asBoolean());
      assertEquals("Keep snapshots forever", settings.get("snapshotsPolicyLabel").asText());
   }

   @Test
   public void vAppSettings() throws Exception {
      assertTrue(property("vAppSettings").get("enableSmartReboot").asBoolean());
      applied("VAppSettingsData", "{'enableSmartReboot':false}");
      assertFalse(property("vAppSettings").get("enableSmartReboot").asBoolean());
   }

   @Test
   public void schedulesAreReadBackWithTheirNextRun() throws Exception {
      applied("DownloadScheduleSpec", "{'name':'Downloads','enabled':true,'notification':'ops@example.local','recurrence':"
            + "{'type':'WeeklyScheduler','activeTime':'2090-01-07T04:30:00Z','interval':2,'hour':4,'minute':30,'sunday':true}}");
      JsonNode downloads = property("downloadScheduleSettings");
      assertEquals("ops@example.local", downloads.get("notification").asText());
      assertEquals("WeeklyScheduler", downloads.get("recurrence").get("type").asText());
      assertEquals(Instant.parse("2090-01-07T04:30:00Z").toEpochMilli(), downloads.get("nextRunTime").asLong());
      String checks = "{'name':'Checks','enabled':false,'recurrence':{'type':'HourlyScheduler','activeTime':'2024-01-01T00:15:00Z','interval':%d}}";
      applied("NotificationScheduleSpec", String.format(checks, 12));
      JsonNode notifications = property("notificationScheduleSettings");
      assertEquals(12, notifications.get("recurrence").get("interval").asInt());
      assertTrue(notifications.get("nextRunTime").isNull());
      assertFalse(mutate("apply", "NotificationScheduleSpec", String.format(checks, 0), VUM).get("error").isNull());
   }

   @Test
   public void downloadsAndNotificationChecksRunAsTasks() throws Exception {
      assertTrue(mutate("apply", "DownloadPatchesSpec", "{}", VUM).get("task").asText().startsWith("urn:vmomi:Task:"));
      assertEquals(5, get("/nodes/" + GUID + "/patches").size());
      assertTrue(mutate("apply", "CheckNotificatonsSpec", "{}", VUM).get("task").asText().startsWith("urn:vmomi:Task:"));
      assertEquals(3, property("notifications").size());
   }

   @Test
   public void downloadSourcesAppliedShowInTheRestPlugin() throws Exception {
      applied("DownloadSourcesData", "{'useIntranetSource':false,'patchSources':[{'url':'" + HOST_SOURCE + "','description':'Host patches of the vendor',"
            + "'isEnabled':true},{'url':'" + PARTNER_SOURCE + "','description':'Host patches of partners','isEnabled':false},"
            + "{'url':'" + local + "','description':'Local','isEnabled':true,'urlTypes':['ThirdPartyHostPatches']}]}");
      JsonNode rest = sources().get("patchSources");
      assertEquals(local, rest.get(2).get("url").asText());
      assertFalse(rest.get(1).get("isEnabled").asBoolean());
      assertEquals(rest.get(2).get("url"), property("downloadSourcesSettings").get("patchSources").get(2).get("url"));
      applied("DownloadSourcesData", "{'useIntranetSource':true,'intranetSourceUrl':'" + local + "intranet','patchSources':[{'url':'"
            + HOST_SOURCE + "','description':'Host patches of the vendor','isEnabled':true},{'url':'" + PARTNER_SOURCE
            + "','description':'Host patches of partners','isEnabled':true}]}");
      assertFalse(mutate("apply", "DownloadSourcesData", "{'useIntranetSource':false,'patchSources':[]}", VUM).get("error").isNull());
      JsonNode settings = sources();
      assertTrue(settings.get("useIntranetSource").asBoolean());
      assertEquals(2, settings.get("patchSources").size());
      assertEquals("Use a shared repository", property("downloadSourcesSettings").get("downloadMethodLabel").asText());
      call(500, "/dataservice/mutation?operation=apply&target=" + VUM + "&specType=DownloadSourcesData", "{'useIntranetSource':true}");
   }

   @Test
   public void patchSourceValidations() throws Exception {
      assertEquals("[\"Connected\",\"Not connected\",\"Unknown\"]", mutate("validate", "PatchSourceConnectivitySpec",
            "{'sourceUrls':['" + local + "','" + HOST_SOURCE + "','no url']}", VUM).get("result").toString());
      assertEquals("Custom", mutate("validate", "PatchSourceData", "{'url':'" + local + "'}", VUM).get("result").get("type").asText());
      JsonNode unreachable = mutate("validate", "PatchSourceData", "{'url':'http://localhost:1/'}", VUM).get("result");
      assertFalse(unreachable.get("isValid").asBoolean());
      assertEquals("Cannot connect to http://localhost:1/", unreachable.get("invalidErrorMessage").asText());
      JsonNode malformed = mutate("validate", "PatchSourceData", "{'url':'htp:/no url'}", VUM);
      assertTrue(malformed.get("result").isNull());
      assertFalse(malformed.get("error").isNull());
      assertFalse(mutate("validate", "DownloadSourcesData", "{'useIntranetSource':true,'intranetSourceUrl':'http://localhost:1/'}", VUM)
            .get("result").get("isValid").asBoolean());
      assertTrue(mutate("validate", "DownloadSourcesData", "{'useIntranetSource':false}", VUM).get("result").get("isValid").asBoolean());
   }
}
