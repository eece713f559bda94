/*
 * Maps baseline operations to Spring MVC endpoints and writes each result as the response body.
 * Most handlers forward path variables and the request body straight to the BaselineService given
 * in the constructor. The image, patch and extension listing routes instead fetch the full node
 * list and filter it here, and the single-baseline patch route wraps its id in an array.
 * UpdateManagerException from the service propagates unchanged. Routes sharing a URL and method,
 * such as the POST actions on a baseline id or on /vcobjects/{contextObjectUri}, are told apart
 * only by their query parameter.
 */
package com.vmware.vum.client.controllers;

import com.vmware.vum.client.BaselineAttachedStatus;
import com.vmware.vum.client.BaselineContent;
import com.vmware.vum.client.BaselineType;
import com.vmware.vum.client.OperationResult;
import com.vmware.vum.client.baselines.BaselineService;
import com.vmware.vum.client.baselines.dto.AttachBaselinesSpec;
import com.vmware.vum.client.baselines.dto.AttachableGroupsAndBaselinesModel;
import com.vmware.vum.client.baselines.dto.BaselineDetailsModel;
import com.vmware.vum.client.baselines.dto.BaselineDetailsSpec;
import com.vmware.vum.client.baselines.dto.BaselineModel;
import com.vmware.vum.client.baselines.dto.CreateAndAttachBaselineSpec;
import com.vmware.vum.client.baselines.dto.CreateBaselineModel;
import com.vmware.vum.client.baselines.dto.DetachBaselineSpec;
import com.vmware.vum.client.baselines.dto.DuplicateBaselineSpec;
import com.vmware.vum.client.baselines.dto.PatchesFilterSpec;
import com.vmware.vum.client.dto.ManagedEntityModel;
import com.vmware.vum.client.dto.ShortDetailsModel;
import com.vmware.vum.client.exceptions.UpdateManagerException;
import com.vmware.vum.client.patches.dto.PatchModel;

import java.util.List;
import java.util.stream.Collectors;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class BaselinesController {

	/**
	 * The controller's only state, set in the constructor and shared by all requests to this
	 * controller.
	 */
	private BaselineService _baselineService;

	public BaselinesController(BaselineService baselineService) {
		_baselineService = baselineService;
	}

	/**
	 * Unfiltered list straight from the service; each of the three routes below calls the same
	 * method and narrows its result.
	 */
	@RequestMapping(value = "/nodes/{nodeId}/baselines", method = RequestMethod.GET)
	@ResponseBody
	List<BaselineModel> getAllBaselines(@PathVariable("nodeId") String nodeId)
			throws UpdateManagerException {
		return _baselineService.getAllBaselines(nodeId);
	}

	/**
	 * Keeps a baseline only if its content is IMAGE and its type is not RECOMMENDATION. For
	 * example, from an IMAGE recommendation, an IMAGE baseline of another type and a PATCH
	 * baseline, only the middle one is returned. Order is preserved, and each request fetches the
	 * full list again.
	 */
	@RequestMapping(value = "/nodes/{nodeId}/imageBaselines", method = RequestMethod.GET)
	@ResponseBody
	List<BaselineModel> getAllUpgradeBaselines(@PathVariable("nodeId") String nodeId)
			throws UpdateManagerException {
		// Image baselines, excluding recommendations.
		return _baselineService.getAllBaselines(nodeId).stream()
				.filter(b -> b.content == BaselineContent.IMAGE)
				.filter(b -> b.type != BaselineType.RECOMMENDATION)
				.collect(Collectors.toList());
	}

	/**
	 * The same two-step filter with PATCH content. Because == is used, a baseline with null
	 * content is dropped, while one with null type passes the second test and is kept.
	 */
	@RequestMapping(value = "/nodes/{nodeId}/patchBaselines", method = RequestMethod.GET)
	@ResponseBody
	List<BaselineModel> getAllPatchBaselines(@PathVariable("nodeId") String nodeId)
			throws UpdateManagerException {
		// Patch baselines, excluding recommendations.
		return _baselineService.getAllBaselines(nodeId).stream()
				.filter(b -> b.content == BaselineContent.PATCH)
				.filter(b -> b.type != BaselineType.RECOMMENDATION)
				.collect(Collectors.toList());
	}

	/**
	 * The same filter for EXTENSION content; an empty service list yields an empty result rather
	 * than an error.
	 */
	@RequestMapping(value = "/nodes/{nodeId}/extensionBaselines", method = RequestMethod.GET)
	@ResponseBody
	List<BaselineModel> getAllExtensionBaselines(@PathVariable("nodeId") String nodeId)
			throws UpdateManagerException {
		// Extension baselines, excluding recommendations.
		return _baselineService.getAllBaselines(nodeId).stream()
				.filter(b -> b.content == BaselineContent.EXTENSION)
				.filter(b -> b.type != BaselineType.RECOMMENDATION)
				.collect(Collectors.toList());
	}

	/**
	 * Uses its own vms URL, unlike the other enable actions, which are query parameters on
	 * /vcobjects.
	 */
	@RequestMapping(value = "/vms/{contextObjectUri}/enableVmCompliance", method = RequestMethod.POST)
	public @ResponseBody
	OperationResult enableVmCompliance(@PathVariable("contextObjectUri") String contextObjectUri) throws UpdateManagerException {
		return _baselineService.enableVmCompliance(contextObjectUri);
	}

	/**
	 * Selected by the enableVmHardwareUpgrade parameter and forwarded to enableVmHardwareSupport;
	 * the context object comes from the path and no body is read.
	 */
	@RequestMapping(value = "/vcobjects/{contextObjectUri}", params = {
			"enableVmHardwareUpgrade" }, method = RequestMethod.POST)
	public @ResponseBody
	OperationResult enableVmHardwareUpgrade(@PathVariable("contextObjectUri") String contextObjectUri) throws UpdateManagerException {
		return _baselineService.enableVmHardwareSupport(contextObjectUri);
	}

	/**
	 * Tools counterpart of the route above, forwarded to enableVmToolsSupport.
	 */
	@RequestMapping(value = "/vcobjects/{contextObjectUri}", params = {
			"enableVmToolsUpgrade" }, method = RequestMethod.POST)
	public @ResponseBody
	OperationResult enableVmToolsUpgrade(@PathVariable("contextObjectUri") String contextObjectUri) throws UpdateManagerException {
		return _baselineService.enableVmToolsSupport(contextObjectUri);
	}

	/**
	 * Returns the stored definition in the creation model shape, obtained from
	 * getBaselineDefinitionDetails.
	 */
	@RequestMapping(value = "/nodes/{nodeId}/baselines/{baselineId}/createDetails", method = RequestMethod.GET)
	@ResponseBody
	CreateBaselineModel getBaselineCreateDetails(@PathVariable("nodeId") String nodeId,
			@PathVariable("baselineId") int baselineId) throws UpdateManagerException {
		return _baselineService.getBaselineDefinitionDetails(nodeId, baselineId);
	}

	/**
	 * Reuses the multi-baseline lookup by wrapping the single id in a one-element array, so
	 * baselineId 7 becomes {7}.
	 */
	@RequestMapping(value = "/nodes/{nodeId}/baselines/{baselineId}/patches", method = RequestMethod.GET)
	@ResponseBody
	List<PatchModel> getPatchesForBaseline(@PathVariable("nodeId") String nodeId,
			@PathVariable("baselineId") int baselineId) throws UpdateManagerException {
		return _baselineService.getPatchesForBaselines(nodeId, new int[] { baselineId });
	}

	/**
	 * Uses POST so the PatchesFilterSpec can travel in the request body.
	 */
	@RequestMapping(value = "/nodes/{nodeId}/patchesForBaselinesAndGroups", method = RequestMethod.POST)
	@ResponseBody
	List<PatchModel> getPatchesForBaselinesAndBaselineGroups(@PathVariable("nodeId") String nodeId,
			@RequestBody PatchesFilterSpec spec) throws UpdateManagerException {
		return _baselineService.getPatchesForBaselinesAndBaselineGroups(nodeId, spec);
	}

	/**
	 * Returns one AttachableGroupsAndBaselinesModel for the context object, as produced by the
	 * service.
	 */
	@RequestMapping(value = "/vcobjects/{contextObjectUri}/attachableBaselines", method = RequestMethod.GET)
	@ResponseBody
	AttachableGroupsAndBaselinesModel getAttachableBaselines(
			@PathVariable("contextObjectUri") String contextObjectUri)
			throws UpdateManagerException {
		return _baselineService.getAttachableBaselines(contextObjectUri);
	}

	/**
	 * Baseline counterpart of the baseline-group assignedEntities route, forwarding
	 * contextObjectUri and baselineId unchanged.
	 */
	@RequestMapping(value = "/vcobjects/{contextObjectUri}/baselines/{baselineId}/assignedEntities", method = RequestMethod.GET)
	@ResponseBody
	List<ManagedEntityModel> getAssignedEntities(@PathVariable("contextObjectUri") String contextObjectUri,
			@PathVariable("baselineId") int baselineId) throws UpdateManagerException {
		return _baselineService.getAssignedEntities(contextObjectUri, baselineId);
	}

	/**
	 * Returns the ShortDetailsModel type that AttachedBaselineGroupDetailsModel also carries for
	 * its image and firmware baselines.
	 */
	@RequestMapping(value = "/vcobjects/{contextObjectUri}/baselines/{baselineId}/shortDetails", method = RequestMethod.GET)
	@ResponseBody
	ShortDetailsModel getShortDetails(@PathVariable("contextObjectUri") String contextObjectUri,
			@PathVariable("baselineId") int baselineId) throws UpdateManagerException {
		return _baselineService.getShortDetails(contextObjectUri, baselineId);
	}

	/**
	 * Default GET for a baseline id, reached when neither validateDelete nor validateName is in
	 * the query.
	 */
	@RequestMapping(value = "/nodes/{nodeId}/baselines/{baselineId}", method = RequestMethod.GET)
	@ResponseBody
	BaselineDetailsModel getBaselineDetails(@PathVariable("nodeId") String nodeId,
			@PathVariable("baselineId") int baselineId) throws UpdateManagerException {
		return _baselineService.getBaselineDetails(nodeId, baselineId);
	}

	/**
	 * Selected by attachBaselines; the path's contextObjectUri is not bound, so the service sees
	 * only the spec.
	 */
	@RequestMapping(value = "/vcobjects/{contextObjectUri}", params = {
			"attachBaselines" }, method = RequestMethod.POST)
	public @ResponseBody
	OperationResult attach(@RequestBody AttachBaselinesSpec spec) throws UpdateManagerException {
		return _baselineService.attach(spec);
	}

	/**
	 * Uses the same DetachBaselineSpec as the baseline-group detach route but a different
	 * parameter name: detachBaseline versus detachBaselineGroup.
	 */
	@RequestMapping(value = "/vcobjects/{contextObjectUri}", params = {
			"detachBaseline" }, method = RequestMethod.POST)
	public @ResponseBody
	OperationResult detach(@RequestBody DetachBaselineSpec spec) throws UpdateManagerException {
		return _baselineService.detach(spec);
	}

	/**
	 * Only the presence of validateDelete matters when choosing this handler over
	 * getBaselineDetails; its value is ignored.
	 */
	@RequestMapping(value = "/nodes/{nodeId}/baselines/{baselineId}", params = {
			"validateDelete" }, method = RequestMethod.GET)
	public @ResponseBody
	BaselineAttachedStatus validateDelete(@PathVariable("nodeId") String nodeId,
			@PathVariable("baselineId") int baselineId) throws UpdateManagerException {
		return _baselineService.validateDelete(nodeId, baselineId);
	}

	/**
	 * The name occupies the {baselineId} position. Without the validateName parameter, the request
	 * goes to getBaselineDetails, where a non-numeric value cannot bind to int.
	 */
	@RequestMapping(value = "/nodes/{nodeId}/baselines/{baselineName}", params = { "validateName" }, method = RequestMethod.GET)
	public @ResponseBody
	boolean validateName(@PathVariable("nodeId") String nodeId, @PathVariable("baselineName") String baselineName) throws UpdateManagerException {
		return _baselineService.validateName(nodeId, baselineName);
	}

	/**
	 * DELETE on the details path; the id must parse as an int before the service is reached.
	 */
	@RequestMapping(value = "/nodes/{nodeId}/baselines/{baselineId}", method = RequestMethod.DELETE)
	public @ResponseBody
	OperationResult delete(@PathVariable("nodeId") String nodeId, @PathVariable("baselineId") int baselineId) throws UpdateManagerException {
		return _baselineService.delete(nodeId, baselineId);
	}

	/**
	 * Create and update share BaselineDetailsSpec; create takes no id and is chosen by the create
	 * parameter.
	 */
	@RequestMapping(value = "/nodes/{nodeId}/baselines", params = { "create" }, method = RequestMethod.POST)
	public @ResponseBody
	OperationResult create(@PathVariable("nodeId") String nodeId, @RequestBody BaselineDetailsSpec spec) throws UpdateManagerException {
		return _baselineService.create(nodeId, spec);
	}

	/**
	 * Same body as create, with the id from the path selecting the baseline to change.
	 */
	@RequestMapping(value = "/nodes/{nodeId}/baselines/{baselineId}", params = { "update" }, method = RequestMethod.POST)
	public @ResponseBody
	OperationResult update(@PathVariable("nodeId") String nodeId, @PathVariable("baselineId") int baselineId, @RequestBody BaselineDetailsSpec spec) throws UpdateManagerException {
		return _baselineService.update(nodeId, baselineId, spec);
	}

	/**
	 * Distinguished from update only by the duplicate parameter on the same POST URL.
	 */
	@RequestMapping(value = "/nodes/{nodeId}/baselines/{baselineId}", params = { "duplicate" }, method = RequestMethod.POST)
	public @ResponseBody
	OperationResult duplicate(@PathVariable("nodeId") String nodeId, @PathVariable("baselineId") int baselineId, @RequestBody DuplicateBaselineSpec spec) throws UpdateManagerException {
		return _baselineService.duplicate(nodeId, baselineId, spec);
	}

	/**
	 * The pattern lacks a leading slash, which Spring MVC adds, so it shares the /vcobjects POST
	 * URL with attach and detach and is chosen by createAndAttachBaseline.
	 */
	@RequestMapping(value = "vcobjects/{contextObjectUri}", params = { "createAndAttachBaseline" }, method = RequestMethod.POST)
	public @ResponseBody
	OperationResult createAndAttachBaseline(@RequestBody CreateAndAttachBaselineSpec spec) throws UpdateManagerException {
		return _baselineService.createAndAttachBaseline(spec);
	}
}
