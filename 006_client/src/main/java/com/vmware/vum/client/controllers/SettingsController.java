/*
 * Exposes Update Manager settings over HTTP as a Spring MVC controller: each handler maps one URL
 * and HTTP method to a single SettingsService call and returns that call's result as the response
 * body. Reads use GET on paths under /vcobjects/{contextObjectUri}, /nodes/{nodeId} or
 * /vcenters/{vcGuid}. Most writes POST a JSON spec to the bare /nodes/{nodeId} path and are told
 * apart only by which query parameter is present, such as patchDownloads or proxySettings. The
 * controller keeps no state beyond the service reference, so calls can come in any order, and
 * handlers that declare UpdateManagerException pass it on without catching it.
 */
package com.vmware.vum.client.controllers;

import com.vmware.vum.client.OperationResult;
import com.vmware.vum.client.VumCapability;
import com.vmware.vum.client.exceptions.UpdateManagerException;
import com.vmware.vum.client.settings.SettingsService;
import com.vmware.vum.client.settings.dto.IpSettingsModel;
import com.vmware.vum.client.settings.dto.NetworkSettingsModel;
import com.vmware.vum.client.settings.dto.NetworkSettingsSpec;
import com.vmware.vum.client.settings.dto.ProxySettingsConnectionResultModel;
import com.vmware.vum.client.settings.dto.ProxySettingsModel;
import com.vmware.vum.client.settings.dto.ProxySettingsSpec;
import com.vmware.vum.client.settings.dto.RemediationSettingsModel;
import com.vmware.vum.client.settings.dto.RemediationSettingsSpec;
import com.vmware.vum.client.settings.dto.ScheduledTaskSettingsSpec;
import com.vmware.vum.client.settings.dto.VmRemediationRollbackSettingsModel;
import com.vmware.vum.client.settings.dto.VmRemediationRollbackSettingsSpec;

import java.util.List;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class SettingsController {

   /**
    * Single collaborator that every handler delegates to; it is set once in the constructor and
    * never reassigned in this class.
    */
   private SettingsService settingsService;

   public SettingsController(SettingsService settingsService) {
      this.settingsService = settingsService;
   }

   /**
    * Remediation settings looked up by a vCenter object URI; getNodeRemediationSettings below
    * returns the same model type keyed by node id instead.
    */
   @RequestMapping(value = "/vcobjects/{contextObjectUri}/remediationSettings", method = RequestMethod.GET)
   public @ResponseBody
   RemediationSettingsModel getRemediationSettings(
      @PathVariable(value = "contextObjectUri") String contextObjectUri)
      throws UpdateManagerException {
      return settingsService.getRemediationSettings(contextObjectUri);
   }

   /**
    * Returns the same ScheduledTaskSettingsSpec type that setPatchDownloadSettings accepts, so a
    * client can read the schedule, edit it and post it back unchanged in shape.
    */
   @RequestMapping(value = "/nodes/{nodeId}/patchDownloads", method = RequestMethod.GET)
   public @ResponseBody
   ScheduledTaskSettingsSpec getPatchDownloadSettings(
      @PathVariable(value = "nodeId") String nodeId)
      throws UpdateManagerException {
      return settingsService.getPatchDownloadsSettings(nodeId);
   }

   /**
    * Shares the POST /nodes/{nodeId} path with the other node setters; Spring picks this handler
    * only when the request carries a patchDownloads query parameter, whatever its value, and binds
    * the JSON body to the spec.
    */
   @RequestMapping(value = "/nodes/{nodeId}", params = "patchDownloads", method = RequestMethod.POST)
   public @ResponseBody
   OperationResult setPatchDownloadSettings(
      @PathVariable(value = "nodeId") String nodeId,
      @RequestBody ScheduledTaskSettingsSpec spec)
      throws UpdateManagerException {
      return settingsService.setPatchDownloadsSettings(nodeId, spec);
   }

   @RequestMapping(value = "/nodes/{nodeId}/recallNotifications", method = RequestMethod.GET)
   public @ResponseBody
   ScheduledTaskSettingsSpec getRecallNotificationSettings(
      @PathVariable(value = "nodeId") String nodeId)
      throws UpdateManagerException {
      return settingsService.getRecallNotificationsSettings(nodeId);
   }

   /**
    * Same routing rule as the patch download setter, keyed on the recallNotifications parameter;
    * both reuse ScheduledTaskSettingsSpec, so the two schedules have one shape.
    */
   @RequestMapping(value = "/nodes/{nodeId}", params = "recallNotifications", method = RequestMethod.POST)
   public @ResponseBody
   OperationResult setRecallNotificationSettings(
      @PathVariable(value = "nodeId") String nodeId,
      @RequestBody ScheduledTaskSettingsSpec spec)
      throws UpdateManagerException {
      return settingsService.setRecallNotificationsSettings(nodeId, spec);
   }

   @RequestMapping(value = "/nodes/{nodeId}/networkSettings", method = RequestMethod.GET)
   public @ResponseBody
   NetworkSettingsModel getNetworkSettings(
      @PathVariable(value = "nodeId") String nodeId)
      throws UpdateManagerException {
      return settingsService.getNetworkSettings(nodeId);
   }

   /**
    * Chosen for POST /nodes/{nodeId}?networkSettings; the reader returns NetworkSettingsModel
    * while this write takes the separate NetworkSettingsSpec type.
    */
   @RequestMapping(value = "/nodes/{nodeId}", params = "networkSettings", method = RequestMethod.POST)
   public @ResponseBody
   OperationResult setNetworkSettings(
      @PathVariable(value = "nodeId") String nodeId,
      @RequestBody NetworkSettingsSpec spec)
      throws UpdateManagerException {
      return settingsService.setNetworkSettings(nodeId, spec);
   }

   /**
    * Read only: no IP settings setter is mapped in this controller.
    */
   @RequestMapping(value = "/nodes/{nodeId}/ipSettings", method = RequestMethod.GET)
   public @ResponseBody
   IpSettingsModel getIpSettings(@PathVariable(value = "nodeId") String nodeId)
      throws UpdateManagerException {
      return settingsService.getIpSettings(nodeId);
   }

   /**
    * This handler and the two capability lookups below declare no checked exception, unlike most
    * handlers here, and return the service's answer as is.
    */
   @RequestMapping(value = "/vcobjects/{contextObjectUri}/isUpdateSupported", method = RequestMethod.GET)
   public @ResponseBody
   Boolean isUpdateSupported(
      @PathVariable(value = "contextObjectUri") String contextObjectUri) {
      return settingsService.isUpdateSupported(contextObjectUri);
   }

   /**
    * One of two routes to the same VumCapability type: this one is keyed by a vCenter object URI,
    * the next by the vCenter server GUID.
    */
   @RequestMapping(value = "/vcobjects/{contextObjectUri}/capability", method = RequestMethod.GET)
   public @ResponseBody
   VumCapability getCapabilityByContextObject(
      @PathVariable(value = "contextObjectUri") String contextObjectUri) {
      return settingsService.getUpdateManagerCapabilityByContextObject(contextObjectUri);
   }

   @RequestMapping(value = "/vcenters/{vcGuid}/capability", method = RequestMethod.GET)
   public @ResponseBody
   VumCapability getCapabilityByServerGuid(
      @PathVariable(value = "vcGuid") String vcGuid) {
      return settingsService.getUpdateManagerCapabilityByServerGuid(vcGuid);
   }

   @RequestMapping(value = "/nodes/{nodeId}/remediationSettings", method = RequestMethod.GET)
   public @ResponseBody
   RemediationSettingsModel getNodeRemediationSettings(
      @PathVariable(value = "nodeId") String nodeId)
      throws UpdateManagerException {
      return settingsService.getRemediationSettingsByNodeId(nodeId);
   }

   /**
    * Same path as the GET just above; Spring separates the two only by HTTP method, so unlike the
    * other setters this one needs no query parameter.
    */
   @RequestMapping(value = "/nodes/{nodeId}/remediationSettings", method = RequestMethod.POST)
   public @ResponseBody
   OperationResult updateHostRemediationSettings(
      @PathVariable(value = "nodeId") String nodeId,
      @RequestBody RemediationSettingsSpec spec) throws UpdateManagerException {
      return settingsService.updateHostRemediationSettings(nodeId, spec);
   }

   /**
    * Rollback settings can be read by object URI here or by node id below, but the only setter is
    * keyed by node id.
    */
   @RequestMapping(value = "/vcobjects/{contextObjectUri}/vmRollbackSettings", method = RequestMethod.GET)
   public @ResponseBody
   VmRemediationRollbackSettingsModel getVmRemediationRollbackSettings(
      @PathVariable(value = "contextObjectUri") String contextObjectUri)
      throws UpdateManagerException {
      return settingsService.getVmRemediationRollbackSettings(contextObjectUri);
   }

   @RequestMapping(value = "/nodes/{nodeId}/vmRollbackSettings", method = RequestMethod.GET)
   public @ResponseBody
   VmRemediationRollbackSettingsModel getNodeVmRemediationRollbackSettings(
      @PathVariable(value = "nodeId") String nodeId)
      throws UpdateManagerException {
      return settingsService.getVmRemediationRollbackSettingsByNodeId(nodeId);
   }

   @RequestMapping(value = "/nodes/{nodeId}", params = "vmRollbackSettings", method = RequestMethod.POST)
   public @ResponseBody
   OperationResult setVmRemediationRollbackSettings(
      @PathVariable(value = "nodeId") String nodeId,
      @RequestBody VmRemediationRollbackSettingsSpec spec)
      throws UpdateManagerException {
      return settingsService.setVmRemediationRollbackSettings(nodeId, spec);
   }

   @RequestMapping(value = "/nodes/{nodeId}/proxySettings", method = RequestMethod.GET)
   public @ResponseBody
   ProxySettingsModel getProxySettings(@PathVariable(value = "nodeId") String nodeId)
      throws UpdateManagerException {
      return settingsService.getProxySettings(nodeId);
   }

   /**
    * setProxySettings and validateProxySettings take the same spec on the same path; whether
    * proxySettings or proxySettingsTest is present decides which one runs, and the test variant
    * returns a ProxySettingsConnectionResultModel instead of an OperationResult.
    */
   @RequestMapping(value = "/nodes/{nodeId}", params = "proxySettings", method = RequestMethod.POST)
   public @ResponseBody
   OperationResult setProxySettings(@PathVariable(value = "nodeId") String nodeId,
      @RequestBody ProxySettingsSpec spec)
      throws UpdateManagerException {
      return settingsService.setProxySettings(nodeId, spec);
   }

   @RequestMapping(value = "/nodes/{nodeId}", params = "proxySettingsTest", method = RequestMethod.POST)
   public @ResponseBody
   ProxySettingsConnectionResultModel validateProxySettings(@PathVariable(value = "nodeId") String nodeId,
      @RequestBody ProxySettingsSpec spec)
      throws UpdateManagerException {
      return settingsService.validateProxySettings(nodeId, spec);
   }

   /**
    * The service's list of strings is written to the response as a JSON array.
    */
   @RequestMapping(value = "/nodes/{nodeId}/supportedEsxiVersions", method = RequestMethod.GET)
   public @ResponseBody
   List<String> supportedEsxiVersions(@PathVariable(value = "nodeId") String nodeId)
      throws UpdateManagerException
   {
      return settingsService.getSupportedEsxiVersions(nodeId);
   }
}
