/*
 * Exposes download-source settings for one update node over HTTP, handing each request to the
 * shared DownloadSourceService and writing back whatever it returns. Every write operation
 * (create, update, change type, delete, enable, validate, connectivity check) is a POST to the
 * same /nodes/{nodeId} path, and Spring picks the handler by which named request parameter is
 * present. Only the settings read uses GET, on its own sub-path. The controller keeps no state
 * beyond the service reference and calls no methods of its own, so the handlers can be called in
 * any order.
 */
package com.vmware.vum.client.controllers;

import com.vmware.vum.client.OperationResult;
import com.vmware.vum.client.exceptions.UpdateManagerException;
import com.vmware.vum.client.settings.DownloadSourceService;
import com.vmware.vum.client.settings.dto.ChangeDownloadSourceTypeSpec;
import com.vmware.vum.client.settings.dto.CreateDownloadSourceSpec;
import com.vmware.vum.client.settings.dto.DeleteDownloadSourceSpec;
import com.vmware.vum.client.settings.dto.DownloadSourceValidationResultModel;
import com.vmware.vum.client.settings.dto.DownloadSourcesConnectivitySpec;
import com.vmware.vum.client.settings.dto.DownloadSourcesSettingsModel;
import com.vmware.vum.client.settings.dto.EnableDownloadSourceSpec;
import com.vmware.vum.client.settings.dto.UpdateDownloadSourceSpec;
import com.vmware.vum.client.settings.dto.ValidateDownloadSourceSpec;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Direct RESTful controller. Most methods are mapped to a POST request with an
 * additional request parameter.
 */
@Controller
public class DownloadSourceController {
   /**
    * Set once by the constructor; every handler delegates to this one instance, so all validation
    * and state live in the service.
    */
   private DownloadSourceService downloadSourceService;

   /**
    * The only constructor, which is how the container hands in the service; no null check is made
    * here.
    */
   public DownloadSourceController(DownloadSourceService downloadSourceService) {
      this.downloadSourceService = downloadSourceService;
   }

   /**
    * The params attribute only requires that the parameter name be present, so its value is
    * ignored; the JSON body is bound to the spec.
    */
   @RequestMapping(value = "/nodes/{nodeId}", method = RequestMethod.POST, params = "createDownloadSource")
   public @ResponseBody OperationResult createDownloadSource(@PathVariable("nodeId") String nodeId,
         @RequestBody CreateDownloadSourceSpec spec) throws UpdateManagerException {

      // The service result is returned unchanged, and an UpdateManagerException propagates to
      // Spring's exception handling rather than being caught here.
      return downloadSourceService.create(nodeId, spec);
   }

   @RequestMapping(value = "/nodes/{nodeId}", method = RequestMethod.POST, params = "updateDownloadSource")
   public @ResponseBody OperationResult updateDownloadSource(@PathVariable("nodeId") String nodeId,
         @RequestBody UpdateDownloadSourceSpec spec) throws UpdateManagerException {

      return downloadSourceService.update(nodeId, spec);
   }

   /**
    * Routed to the service's change method, not update, so a type switch and an ordinary edit stay
    * separate operations.
    */
   @RequestMapping(value = "/nodes/{nodeId}", method = RequestMethod.POST, params = "changeDownloadSourceType")
   public @ResponseBody OperationResult changeDownloadSourceType(@PathVariable("nodeId") String nodeId,
         @RequestBody ChangeDownloadSourceTypeSpec spec) throws UpdateManagerException {

      return downloadSourceService.change(nodeId, spec);
   }

   @RequestMapping(value = "/nodes/{nodeId}", method = RequestMethod.POST, params = "deleteDownloadSource")
   public @ResponseBody OperationResult deleteDownloadSource(@PathVariable("nodeId") String nodeId,
         @RequestBody DeleteDownloadSourceSpec spec) throws UpdateManagerException {

      return downloadSourceService.delete(nodeId, spec);
   }

   @RequestMapping(value = "/nodes/{nodeId}", method = RequestMethod.POST, params = "enableDownloadSource")
   public @ResponseBody OperationResult enableDownloadSource(@PathVariable("nodeId") String nodeId,
         @RequestBody EnableDownloadSourceSpec spec) throws UpdateManagerException {

      return downloadSourceService.enable(nodeId, spec);
   }

   /**
    * Unlike the other POST handlers, this returns a validation result model instead of an
    * OperationResult.
    */
   @RequestMapping(value = "/nodes/{nodeId}", method = RequestMethod.POST, params = "validateDownloadSource")
   public @ResponseBody DownloadSourceValidationResultModel validateDownloadSource(
         @PathVariable("nodeId") String nodeId, @RequestBody ValidateDownloadSourceSpec spec) throws UpdateManagerException {

      return downloadSourceService.validate(nodeId, spec);
   }
   
   /**
    * The one read-only endpoint; it uses its own sub-path and GET, so it never competes with the
    * POST mappings above.
    */
   @RequestMapping(value = "/nodes/{nodeId}/downloadSourcesSettings", method = RequestMethod.GET)
   public @ResponseBody DownloadSourcesSettingsModel getDownloadSourcesSettings(@PathVariable("nodeId") String nodeId)
         throws UpdateManagerException {
      return downloadSourceService.getDownloadSourcesSettings(nodeId);
   }
   
   /**
    * The parameter name differs from the method name; clients must send patchSourcesConnectivity,
    * and the array of strings from the service is serialized as is.
    */
   @RequestMapping(value = "/nodes/{nodeId}", method = RequestMethod.POST, params = "patchSourcesConnectivity")
   public @ResponseBody String[] validatePatchSourcesConnectivity(@PathVariable("nodeId") String nodeId,
         @RequestBody DownloadSourcesConnectivitySpec spec) throws UpdateManagerException {

      return downloadSourceService.validateDownloadSourcesConnectivity(nodeId, spec);
   }
}
