/*
 * Gives HTTP access to a node's patches, extensions and patch baseline assignments, mostly by
 * forwarding path, query and body values to the PatchService. Offline patch files are imported
 * through the separate ImportService instead. Several routes share a path and differ only by a
 * request parameter, such as searchMatched versus searchUnmatched, or downloadPatches versus
 * uploadPatch on the node path. getAssignments is the only handler that reshapes data: it builds a
 * SoftwareUpdateModel from its inputs and filters the service's answer.
 */
package com.vmware.vum.client.controllers;

import com.vmware.vum.client.BaselineType;
import com.vmware.vum.client.OperationResult;
import com.vmware.vum.client.baselines.SoftwareUpdateModel;
import com.vmware.vum.client.baselines.dto.BaselineAssignmentModel;
import com.vmware.vum.client.baselines.dto.BaselineAssignmentSpec;
import com.vmware.vum.client.dto.ImportFileSpec;
import com.vmware.vum.client.exceptions.UpdateManagerException;
import com.vmware.vum.client.imports.ImportService;
import com.vmware.vum.client.patches.PatchService;
import com.vmware.vum.client.patches.dto.PatchDetailsModel;
import com.vmware.vum.client.patches.dto.PatchModel;
import com.vmware.vum.client.patches.dto.PatchSearchCriteriaDefinitions;
import com.vmware.vum.client.patches.dto.PatchSearchCriteriaSpec;

import java.util.List;
import java.util.stream.Collectors;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class PatchesController {

   private PatchService patchService;

   private ImportService importService;

   public PatchesController(PatchService patchService, ImportService importService) {
      this.patchService = patchService;
      this.importService = importService;
   }

   /**
    * The nodeId path segment is bound to vcGuid and handed to the service as is.
    */
   @RequestMapping(value = "/nodes/{nodeId}", params = "downloadPatches", method = RequestMethod.POST)
   @ResponseBody
   public OperationResult downloadPatches(@PathVariable("nodeId") String vcGuid)
         throws UpdateManagerException {

      patchService.downloadPatches(vcGuid);

      // Success is reported whenever the download call returns without throwing; the result
      // carries no other detail from the service.
      OperationResult result = new OperationResult();
      result.setSuccess(true);
      return result;
   }

   @RequestMapping(value = "/nodes/{nodeId}/patches", method = RequestMethod.GET)
   @ResponseBody
   public List<PatchModel> getPatches(@PathVariable("nodeId") String nodeId)
         throws UpdateManagerException {

      return patchService.getPatches(nodeId);
   }

   /**
    * The criteria arrive as the request body, which is why a search is a POST rather than a GET.
    */
   @RequestMapping(value = "/nodes/{nodeId}/patches", params = "searchMatched", method = RequestMethod.POST)
   @ResponseBody
   public List<PatchModel> searchMatchedPatches(@PathVariable("nodeId") String nodeId,
                                                @RequestBody PatchSearchCriteriaSpec searchCriteria)
         throws UpdateManagerException {

      return patchService.searchMatchedPatches(nodeId, searchCriteria);
   }

   /**
    * Same path and body as the matched search; only the searchUnmatched parameter routes the
    * request here.
    */
   @RequestMapping(value = "/nodes/{nodeId}/patches", params = "searchUnmatched", method = RequestMethod.POST)
   @ResponseBody
   public List<PatchModel> searchUnmatchedPatches(@PathVariable("nodeId") String nodeId,
                                                  @RequestBody PatchSearchCriteriaSpec searchCriteria)
         throws UpdateManagerException {

      return patchService.searchUnmatchedPatches(nodeId, searchCriteria);
   }

   @RequestMapping(value = "/nodes/{nodeId}/extensions", method = RequestMethod.GET)
   @ResponseBody
   public List<PatchModel> getExtensions(@PathVariable("nodeId") String nodeId) throws UpdateManagerException {
      return patchService.getExtensions(nodeId);
   }

   @RequestMapping(value = "/nodes/{nodeId}/patches/{patchId}/assignments", method = RequestMethod.GET)
   @ResponseBody
   List<BaselineAssignmentModel> getAssignments(
           @PathVariable("nodeId") String nodeId,
           @PathVariable("patchId") int key, @RequestParam("targetType") String targetType,
           @RequestParam("bundleType") String bundleType) throws UpdateManagerException {

      // Packs the patch key with the two query values into the one model the service expects.
      SoftwareUpdateModel spec = new SoftwareUpdateModel(key, targetType, bundleType);

      // Only assignments whose type is CUSTOM are kept; if the service returns three assignments
      // and two are CUSTOM, two are returned. Calling equals on the constant means an assignment
      // with a null type is dropped.
      return patchService.getBaselinesAssignments(nodeId, spec).stream()
              .filter(baselineAssignmentModel -> BaselineType.CUSTOM.equals(baselineAssignmentModel.type))
              .collect(Collectors.toList());
   }

   /**
    * Unlike getAssignments, the body is passed to the service unchanged and its result returned.
    */
   @RequestMapping(value = "/nodes/{nodeId}/patches/{patchId}/assignments", method = RequestMethod.POST)
   @ResponseBody
   OperationResult modifyAssignments(@PathVariable("nodeId") String nodeId,
                                            @PathVariable("patchId") int patchId,
                                            @RequestBody BaselineAssignmentSpec model) throws UpdateManagerException {
      return patchService.modifyBaselineAssignments(nodeId, patchId, model);
   }

   /**
    * Here the patch id is bound as a String, whereas the assignment routes bind it as an int, and
    * the required patchType parameter is passed as the type.
    */
   @RequestMapping(value = "/nodes/{nodeId}/patches/{patchId}", method = RequestMethod.GET)
   @ResponseBody
   public PatchDetailsModel getPatchDetails(@PathVariable("nodeId") String nodeId,
                                            @PathVariable("patchId") String patchId,
                                            @RequestParam("patchType") String type)
                                            throws UpdateManagerException {

      return patchService.getPatchDetails(nodeId, patchId, type);
   }

   @RequestMapping(value = "/nodes/{nodeId}/patchSearchCriteriaDefinitions", method = RequestMethod.GET)
   @ResponseBody
   public PatchSearchCriteriaDefinitions getSearchCriteriaDefinitions(@PathVariable("nodeId") String nodeId)
         throws UpdateManagerException {

      return patchService.getSearchCriteriaDefinitions(nodeId);
   }

   /**
    * Uploads go to the import service rather than the patch service, selected on the node path by
    * the uploadPatch parameter.
    */
   @RequestMapping(value = "/nodes/{nodeId}", params = "uploadPatch", method = RequestMethod.POST)
   @ResponseBody
   public OperationResult uploadPatch(@PathVariable("nodeId") String nodeId,
                                      @RequestBody ImportFileSpec importFileSpec)
                                      throws UpdateManagerException {

      return importService.importOfflinePatches(nodeId, importFileSpec);
   }
}
