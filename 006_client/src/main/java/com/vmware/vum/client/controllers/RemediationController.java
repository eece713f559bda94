/*
 * Exposes the remediation workflow over HTTP as thin wrappers around the RemediationService. First
 * come the baselines suitable for a context object, then the hosts and patches those baselines
 * affect, then remediation or staging, plus a precheck with its status and summary. Handlers
 * mostly pass path values or request bodies straight through; getRemediationUpdates first packs
 * its query parameters into a PatchesForHostsQueryModel. Status and summary routes accept the same
 * URI under hosts, folders, datacenters and clusters.
 */
package com.vmware.vum.client.controllers;

import com.vmware.vum.client.OperationResult;
import com.vmware.vum.client.baselines.dto.BaselineModel;
import com.vmware.vum.client.exceptions.UpdateManagerException;
import com.vmware.vum.client.remediate.RemediationService;
import com.vmware.vum.client.remediate.dto.BaselineRemediationSpec;
import com.vmware.vum.client.remediate.dto.EntityRemediationSpec;
import com.vmware.vum.client.remediate.dto.EntityStagingSpec;
import com.vmware.vum.client.remediate.dto.PatchesForHostsQueryModel;
import com.vmware.vum.client.remediate.dto.RemediationHostModel;
import com.vmware.vum.client.remediate.dto.RemediationPrecheckResultModel;
import com.vmware.vum.client.remediate.dto.RemediationPrecheckStatusModel;
import com.vmware.vum.client.remediate.dto.RemediationPrecheckSummaryModel;
import com.vmware.vum.client.remediate.dto.RemediationUpdatesModel;

import java.util.List;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class RemediationController {

   private RemediationService remediationService;

   public RemediationController(RemediationService remediationService) {
      this.remediationService = remediationService;
   }

   /**
    * POST is used because the remediation specs travel as a JSON array in the body; the array is
    * forwarded as is with the object URI.
    */
   @RequestMapping(value = "/vcobjects/{contextObjectUri}/remediationBaselines", method = RequestMethod.POST)
   @ResponseBody
   public List<BaselineModel> getBaselineForRemediation(
           @PathVariable("contextObjectUri") String contextObjectUri,
           @RequestBody BaselineRemediationSpec[] remediationSpecs)
      throws UpdateManagerException {

      return remediationService.getBaselineForRemediation(contextObjectUri, remediationSpecs);
   }

   /**
    * Several baseline ids fit in one path segment; Spring converts a comma-separated segment such
    * as "3,7" to the array {3, 7}.
    */
   @RequestMapping(value = "/vcobjects/{contextObjectUri}/remediationBaselines/{baselineIds}/hosts", method = RequestMethod.GET)
   @ResponseBody
   public List<RemediationHostModel> getHostsForRemediation(
           @PathVariable("contextObjectUri") String contextObjectUri,
           @PathVariable("baselineIds") int[] baselineIds)
      throws UpdateManagerException {

      return remediationService.getHostsForRemediation(contextObjectUri, baselineIds);
   }


   /**
    * The object URI comes from the path; the other three inputs are read as query parameters and
    * copied into a single query model for the service.
    */
   @RequestMapping(value = "/vcobjects/{objectUri}/remediationPatches", method = RequestMethod.GET)
   @ResponseBody
   public RemediationUpdatesModel getRemediationUpdates(
           @PathVariable("objectUri") String objectUri,
           @RequestParam("baselineIds") int[] baselineIds,
           @RequestParam("hostUris") String[] hostUris,
           @RequestParam("includeStagedPatches") boolean includeStagedPatches)
      throws UpdateManagerException {

      // A fresh query model per request, filled field by field; all three parameters are required
      // by Spring's default, so none is left unset here.
      PatchesForHostsQueryModel model = new PatchesForHostsQueryModel();
      model.baselineIds = baselineIds;
      model.hostUris = hostUris;
      model.includeStagedPatches = includeStagedPatches;

      return remediationService.getPatchesForRemediation(objectUri, model);
   }

   /**
    * The contextObjectUri in the path is not bound; only the remediation spec from the body
    * reaches the service.
    */
   @RequestMapping(value = "/vcobjects/{contextObjectUri}", params = "remediate", method = RequestMethod.POST)
   @ResponseBody
   public OperationResult remediate(@RequestBody EntityRemediationSpec specs) throws UpdateManagerException {
      return remediationService.remediate(specs);
   }

   /**
    * As with remediate, only the body spec is passed on, and the stagePatches parameter selects
    * this handler on the shared path.
    */
   @RequestMapping(value = "/vcobjects/{contextObjectUri}", params = "stagePatches", method = RequestMethod.POST)
   @ResponseBody
   public OperationResult stagePatches(@RequestBody EntityStagingSpec spec) throws UpdateManagerException {
      return remediationService.stagePatches(spec);
   }

   /**
    * A GET on the plain object path, selected by the remediationPrecheck parameter, returns the
    * list of precheck results.
    */
   @RequestMapping(value = "/vcobjects/{contextObjectUri}", params = "remediationPrecheck", method = RequestMethod.GET)
   @ResponseBody
   public List<RemediationPrecheckResultModel> precheck(
           @PathVariable("contextObjectUri") String contextObjectUri)
      throws UpdateManagerException {

      return remediationService.precheck(contextObjectUri);
   }

   /**
    * One handler serves four object kinds; the kind in the path does not change the call, only the
    * URI reaches the service.
    */
   @RequestMapping(value = { "/hosts/{contextObjectUri}/precheckStatus",
                             "/folders/{contextObjectUri}/precheckStatus",
                             "/datacenters/{contextObjectUri}/precheckStatus",
                             "/clusters/{contextObjectUri}/precheckStatus"
   }, method = RequestMethod.GET)
   @ResponseBody
   public RemediationPrecheckStatusModel getPrecheckStatus(
           @PathVariable("contextObjectUri") String contextObjectUri)
      throws UpdateManagerException {

      return remediationService.getPrecheckStatus(contextObjectUri);
   }

   /**
    * Mirrors the status routes with the same four object kinds, returning the summary model
    * instead.
    */
   @RequestMapping(value = { "/folders/{contextObjectUri}/precheckSummary",
                             "/datacenters/{contextObjectUri}/precheckSummary",
                             "/clusters/{contextObjectUri}/precheckSummary",
                             "/hosts/{contextObjectUri}/precheckSummary"
   }, method = RequestMethod.GET)
   @ResponseBody
   public RemediationPrecheckSummaryModel getPrecheckSummary(
           @PathVariable("contextObjectUri") String contextObjectUri)
      throws UpdateManagerException {

      return remediationService.getPrecheckSummary(contextObjectUri);
   }
}
