package com.vmware.updatemanager.stubs.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.Test;

/** The data-service plugin's scan, compliance, staging and remediation, and upgrade jobs, through its providers. */
public class DataServiceComplianceTest extends HostTestSupport {

   private static final String CM = "urn:vum:ComplianceManager:" + GUID;
   private static final String CLUSTER = uid("ClusterComputeResource", "domain-c8");
   private static final String HOST = uid("HostSystem", "host-10");
   private static final String PATCH_SCAN = "{\"targetComponent\":\"HOST_GENERAL\",\"type\":\"Patch\"}";

   /** The provider's OperationResult of a mutation of the target (none if empty). */
   private static JsonNode mutation(String operation, String target, String specType, String spec) throws Exception {
      return target.isEmpty() ? mutate(operation, specType, spec) : mutate(operation, specType, spec, target);
   }

   private static JsonNode scan(String entity, String scanType) throws Exception {
      return mutation("apply", VUM, "ScanSpec", "{\"managedEntity\":\"" + entity + "\",\"spec\":{\"scanTypes\":[" + scanType + "]}}");
   }

   private static String hostStatus(String entity, String baseline) throws Exception {
      return property(CM, "entityComplianceStatus", "[\"" + entity + "\"," + baseline + "]").get(0).get("complianceStatus").asText();
   }

   @Test
   public void scanStageRemediateAndScanAgain() throws Exception {
      mutation("apply", VUM, "AttachSpec", "{\"managedEntity\":\"" + CLUSTER + "\",\"baselineIds\":[2]}");
      assertTrue(property(HOST, "vum:isScanApplicable").asBoolean());
      assertTrue(property(HOST, "vum:entityLastScanTime").isNull());
      assertTrue(scan(CLUSTER, PATCH_SCAN).get("task").asText().startsWith("urn:vmomi:Task:"));
      assertEquals("NotCompliant", property(CM, "entityComplianceStatusSummary", "\"" + HOST + "\"").asText());
      assertEquals("NotCompliant", property(CM, "baselineComplianceStatus", "\"" + HOST + "\"").get(0).get("complianceStatus").asText());
      assertFalse(property(HOST, "vum:entityLastScanTime").isNull());
      JsonNode patches = property(CM, "updateComplianceStatus", "[\"" + HOST + "\",2]").get("patches");
      assertTrue(patches.toString(), patches.toString().contains("\"patchId\":\"HV-703-BUG-02\",\"key\":2"));
      assertEquals("HV-703-BUG-02", property(CM, "updateComplianceDetails", "[\"" + HOST + "\",2,2]").get("vendorId").asText());
      assertEquals("HV-703-BUG-02", property(CLUSTER, "stageablePatches", "{\"baselineKeys\":[2]}").get(0).get("idByVendor").asText());

      assertTrue(mutation("apply", CLUSTER, "StagePatchesSpec", "{\"baselineKeys\":[2]}").get("error").isNull());
      assertEquals(0, property(CLUSTER, "stageablePatches", "{\"baselineKeys\":[2]}").size());
      assertEquals(1, property(CM, "entityComplianceStatus", "[\"" + CLUSTER + "\",2]").get(0).get("patchesCount").asInt());
      String precheck = mutation("apply", VUM, "RemediatePrecheckSpec", "{\"remediatingEntites\":[\"" + CLUSTER + "\"]}").get("task").asText();
      assertEquals("web-01", property(precheck, "remediationPrecheckResult").get(0).get("vm").asText());
      assertEquals(2, property(CLUSTER, "targetHostsForRemediation", "[2]").size());
      assertNotNull(mutation("apply", CLUSTER, "RemediateObjectsSpec", "{\"entityRef\":\"" + CLUSTER
            + "\",\"remediationSpec\":{\"baselineId\":[2],\"option\":{}}}").get("task").textValue());
      scan(CLUSTER, PATCH_SCAN);
      assertEquals("Compliant", hostStatus(CLUSTER, "2"));
      assertEquals("Compliant", property(CM, "entityComplianceStatusSummary", "\"" + CLUSTER + "\"").asText());
   }

   @Test
   public void scanWithoutBaselinesAndScheduledScan() throws Exception {
      String vm = uid("VirtualMachine", "vm-20");
      JsonNode result = scan(vm, "{\"targetComponent\":\"VM_TOOLS\",\"type\":\"Upgrade\"}");
      assertTrue(result.get("error").isNull());
      assertTrue(property(vm, "vum:entityLastScanTime").isNull());
      assertTrue(property(CM, "entityComplianceStatusSummary", "\"" + vm + "\"").isNull());

      String spec = "{\"managedEntity\":\"" + HOST + "\",\"spec\":{\"scanTypes\":[" + PATCH_SCAN + "]}}";
      String task = mutation("applyDeferred", VUM, "ScanSpec", "[" + spec + ",{\"name\":\"Nightly scan\",\"recurrence\":"
            + "{\"type\":\"DailyScheduler\",\"interval\":1,\"hour\":2,\"activeTime\":\"2030-01-01T02:00:00Z\"}}]").get("entity").asText();
      JsonNode data = property("urn:vum:ScheduledTaskManager:" + GUID, "scheduledTaskAdditionalData", "\"" + task + "\"");
      assertEquals("Scan_Task", data.get("action").get("name").get("name").asText());
      assertEquals(HOST, data.get("action").get("argument").get(0).get("value").get(0).asText());
      assertEquals(task, mutation("applyDeferred", VUM, "ScanSpec", "[" + spec + ",{\"name\":\"Weekly scan\",\"scheduledTask\":\""
            + task + "\",\"recurrence\":{\"type\":\"WeeklyScheduler\",\"interval\":1,\"monday\":true}}]").get("entity").asText());
      assertTrue(call(500, "/dataservice/mutation?operation=applyDeferred&target=" + VUM + "&specType=ScanSpec",
            "[" + spec + ",{\"name\":\"Weekly scan\"}]").has("error"));
   }

   @Test
   public void importListAndDeleteAnImage() throws Exception {
      String file = "{\"image\":{\"upgradeReleaseKey\":\"hv-8.0.3-1\",\"name\":\"Hypervisor\",\"version\":\"8.0.3\",\"build\":1,"
            + "\"acceptanceLevel\":\"PartnerSupported\",\"dateOfRelease\":\"2024-06-25\",\"softwarePackages\":[{\"name\":\"hv-base\",\"size\":1024}]}}";
      String uploaded = read(sendFile("/vum/fileupload/vcGuid=" + GUID, "file-data", "image.json", file));
      String fileId = uploaded.replaceAll("(?s).*<file-id>([^<]*)</file-id>.*", "$1");
      JsonNode imported = mutation("apply", VUM, "FileUploadSpec", "{\"fileFunctionalType\":\"Upgrade\",\"filePath\":\"" + fileId
            + "\",\"opType\":\"UploadAndConfirm\"}");
      assertEquals("Partner supported", imported.get("result").get("acceptanceLevel").asText());
      assertTrue(property(VUM, "esxiImages").toString().contains("\"key\":\"hv-8.0.3-1\""));
      String release = "urn:vum:UpgradeRelease:" + GUID + ":hv-8.0.3-1";
      assertEquals("hv-base", property(release, "softwarePackages").get(0).get("name").asText());
      assertEquals("8.0.3", property(VUM, "baselineHostUpgradeDetails", "\"hv-8.0.3-1\"").get("version").asText());
      mutation("remove", release, "DeleteEsxiImageSpec", "{}");
      assertFalse(property(VUM, "esxiImages").toString().contains("hv-8.0.3-1"));
   }

   @Test
   public void applianceUpgradesEulaAndCompliance() throws Exception {
      assertEquals("Log appliance", property(VUM, "vaUpgrades").get(0).get("product").asText());
      assertEquals("log-appliance", property(VUM, "vaUpgradeOptions").get("products").get("vendor-1").get(1).get("value").asText());
      assertEquals(2, property(VUM, "eula", "1").size());
      assertEquals("EULA_NOTACCEPTED", property(VUM, "eulaStatus", "1").get("value").asText());
      mutation("apply", VUM, "AcceptEulaSpec", "{\"vaUpgradeKey\":1,\"accept\":true}");
      assertEquals("EULA_ACCEPTED", property(VUM, "eulaStatus", "1").get("value").asText());

      String appliance = uid("VirtualMachine", "vm-23");
      assertTrue(property(appliance, "vum:isVirtualAppliance").asBoolean());
      String baseline = mutation("add", "", "CreateBaselineSpec", "{\"server\":\"urn:vum%3AVcIntegrity:" + GUID + "\",\"name\":\"Appliances\","
            + "\"type\":\"Upgrade\",\"targetType\":\"VA\",\"upgradeSelectors\":[{\"vendor\":{\"name\":\"v\",\"value\":\"vendor-1\"},"
            + "\"product\":{\"name\":\"Log appliance\",\"value\":\"log-appliance\"},\"version\":{\"value\":\"Latest\"}}]}")
            .get("result").asText().replaceAll(".*:", "");
      assertTrue(property(VUM, "baselineVaUpgradeDetails", baseline).get(0).asText().contains("Log appliance"));
      mutation("apply", VUM, "AttachSpec", "{\"managedEntity\":\"" + appliance + "\",\"baselineIds\":[" + baseline + "]}");
      String vaScan = "{\"targetComponent\":\"VA_GENERAL\",\"type\":\"Upgrade\"}";
      scan(appliance, vaScan);
      JsonNode upgrades = property(CM, "vaUpgradeComplianceDetails", "[\"" + appliance + "\"," + baseline + "]").get("upgrades");
      assertEquals(upgrades.toString(), 1, upgrades.size());
      assertEquals("NotCompliant", hostStatus(appliance, baseline));
      assertEquals("Log appliance 1.1.0 (build 110)", property(appliance, "targetVmsForRemediation", "[" + baseline + "]").get(0)
            .get("updatesLabels").get(0).asText());
      mutation("apply", appliance, "RemediateObjectsSpec", "{\"entityRef\":\"" + appliance
            + "\",\"remediationSpec\":{\"baselineId\":[" + baseline + "],\"option\":{}}}");
      scan(appliance, vaScan);
      assertEquals("Compliant", hostStatus(appliance, baseline));
   }

   @Test
   public void toolsUpgradeOptions() throws Exception {
      String vm = uid("VirtualMachine", "vm-22");
      assertFalse(property(uid("HostSystem", "host-12"), "isToolsAutoUpgradeUpdateApplicable").asBoolean());
      assertTrue(property(vm, "isToolsAutoUpgradeUpdateApplicable").asBoolean());
      assertFalse(property(vm, "entityToolsUpgradeOptions").get(0).get("upgradeOption").get("toolsUpgradeOnPowerCycle").asBoolean());
      mutation("apply", vm, "EntityToolsUpgradeOptionSpec", "{\"upgradeOptions\":[{\"entity\":\"" + vm + "\",\"toolsUpgradeOnPowerCycle\":true}]}");
      assertTrue(property(vm, "entityToolsUpgradeOptions").get(0).get("upgradeOption").get("toolsUpgradeOnPowerCycle").asBoolean());
   }
}
