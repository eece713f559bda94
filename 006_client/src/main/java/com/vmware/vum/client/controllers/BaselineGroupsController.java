/*
 * Exposes baseline-group operations as Spring MVC endpoints and writes each service result as the
 * response body. Every handler forwards its path variables and request body unchanged to the one
 * BaselineGroupService received in the constructor. Any UpdateManagerException it throws
 * propagates out of the handler. Node routes carry a nodeId, while host and vcobjects routes carry
 * a contextObjectUri. Several routes share a URL and method and are told apart only by a query
 * parameter such as validateDelete, update or duplicate. Those parameter names must therefore stay
 * distinct, including against the /vcobjects routes in BaselinesController.
 */
package com.vmware.vum.client.controllers;

import com.vmware.vum.client.BaselineAttachedStatus;
import com.vmware.vum.client.OperationResult;
import com.vmware.vum.client.baselineGroups.BaselineGroupService;
import com.vmware.vum.client.baselineGroups.dto.BaselineGroupDetailsModel;
import com.vmware.vum.client.baselineGroups.dto.BaselineGroupModel;
import com.vmware.vum.client.baselineGroups.dto.CreateAttachBaselineGroupSpec;
import com.vmware.vum.client.baselineGroups.dto.CreateBaselineGroupModel;
import com.vmware.vum.client.baselineGroups.dto.CreateBaselineGroupSpec;
import com.vmware.vum.client.baselines.dto.DetachBaselineSpec;
import com.vmware.vum.client.baselines.dto.DuplicateBaselineSpec;
import com.vmware.vum.client.compliance.dto.AttachedBaselineGroupDetailsModel;
import com.vmware.vum.client.dto.ManagedEntityModel;
import com.vmware.vum.client.exceptions.UpdateManagerException;
import com.vmware.vum.client.firmware.dto.FirmwareUpdateModel;

import java.util.List;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class BaselineGroupsController {

	/**
	 * Set once by the constructor and read by every handler; it is the controller's only state.
	 */
	private BaselineGroupService _baselineGroupService;

	/**
	 * Spring passes the service bean in through this sole constructor.
	 */
	public BaselineGroupsController(BaselineGroupService baselineGroupService) {
		_baselineGroupService = baselineGroupService;
	}

	/**
	 * Returns the service's baseline-group list for the node as is, with nodeId passed through as
	 * an unparsed string.
	 */
	@RequestMapping(value = "/nodes/{nodeId}/baselineGroups", method = RequestMethod.GET)
	@ResponseBody
	List<BaselineGroupModel> getAllBaselineGroups(@PathVariable("nodeId") String nodeId)
			throws UpdateManagerException {
		return _baselineGroupService.getAllBaselineGroups(nodeId);
	}

	/**
	 * Chosen over the plain details GET when the validateDelete query parameter is present; only
	 * its presence matters, not its value.
	 */
	@RequestMapping(value = "/nodes/{nodeId}/baselineGroups/{baselineGroupId}", params = {
			"validateDelete" }, method = RequestMethod.GET)
	public @ResponseBody
	BaselineAttachedStatus validateDelete(@PathVariable("nodeId") String nodeId,
			@PathVariable("baselineGroupId") int baselineGroupId) throws UpdateManagerException {
		return _baselineGroupService.validateDelete(nodeId, baselineGroupId);
	}

	/**
	 * HTTP DELETE on the same path as the details GET; the id must parse as an int or Spring
	 * rejects the request before the service is called.
	 */
	@RequestMapping(value = "/nodes/{nodeId}/baselineGroups/{baselineGroupId}", method = RequestMethod.DELETE)
	public @ResponseBody
	OperationResult delete(@PathVariable("nodeId") String nodeId,
			@PathVariable("baselineGroupId") int baselineGroupId) throws UpdateManagerException {
		return _baselineGroupService.delete(nodeId, baselineGroupId);
	}

	/**
	 * POST chosen by the create parameter, with the request body bound to CreateBaselineGroupSpec.
	 */
	@RequestMapping(value = "/nodes/{nodeId}/baselineGroups", params = { "create" }, method = RequestMethod.POST)
	public @ResponseBody
	OperationResult create(@PathVariable("nodeId") String nodeId,
			@RequestBody CreateBaselineGroupSpec spec) throws UpdateManagerException {
		return _baselineGroupService.create(nodeId, spec);
	}

	/**
	 * The contextObjectUri in the path is not bound to any argument, so the service works from the
	 * spec alone. Spring MVC adds the missing leading slash, so this shares the /vcobjects POST
	 * URL with detach.
	 */
	@RequestMapping(value = "vcobjects/{contextObjectUri}", params = { "createAndAttachBaselineGroup" }, method = RequestMethod.POST)
	public @ResponseBody
	OperationResult createAndAttachBaselineGroup(
			@RequestBody CreateAttachBaselineGroupSpec spec) throws UpdateManagerException {
		return _baselineGroupService.createAndAttachBaselineGroup(spec);
	}

	/**
	 * Reuses CreateBaselineGroupSpec for edits, with the target id taken from the path rather than
	 * the body.
	 */
	@RequestMapping(value = "/nodes/{nodeId}/baselineGroups/{baselineGroupId}", params = { "update" }, method = RequestMethod.POST)
	public @ResponseBody
	OperationResult update(@PathVariable("nodeId") String nodeId, @PathVariable("baselineGroupId") int baselineGroupId, @RequestBody CreateBaselineGroupSpec spec) throws UpdateManagerException {
		return _baselineGroupService.update(nodeId, baselineGroupId, spec);
	}

	/**
	 * Returns the group's definition in the same model shape used for creation, obtained from
	 * getDefinitionDetails.
	 */
	@RequestMapping(value = "/nodes/{nodeId}/baselineGroups/{baselineGroupId}/createDetails", method = RequestMethod.GET)
	@ResponseBody
	CreateBaselineGroupModel getBaselineGroupCreateDetails(@PathVariable("nodeId") String nodeId,
			@PathVariable("baselineGroupId") int baselineGroupId) throws UpdateManagerException {
		return _baselineGroupService.getDefinitionDetails(nodeId, baselineGroupId);
	}

	/**
	 * The {baselineGroupName} variable sits where other routes expect an integer id. The
	 * validateName parameter is what routes a name here instead of to getBaselineGroupDetails.
	 */
	@RequestMapping(value = "/nodes/{nodeId}/baselineGroups/{baselineGroupName}", params = { "validateName" }, method = RequestMethod.GET)
	public @ResponseBody
	boolean validateName(@PathVariable("nodeId") String nodeId,
			@PathVariable("baselineGroupName") String baselineGroupName)
			throws UpdateManagerException {
		return _baselineGroupService.validateName(nodeId, baselineGroupName);
	}

	/**
	 * Selected by the duplicate parameter, and takes a DuplicateBaselineSpec body, the same spec
	 * type BaselinesController uses for baselines.
	 */
	@RequestMapping(value = "/nodes/{nodeId}/baselineGroups/{baselineGroupId}", params = {
			"duplicate" }, method = RequestMethod.POST)
	public @ResponseBody
	OperationResult duplicate(@PathVariable("nodeId") String nodeId,
			@PathVariable("baselineGroupId") int baselineGroupId,
			@RequestBody DuplicateBaselineSpec spec) throws UpdateManagerException {
		return _baselineGroupService.duplicate(nodeId, baselineGroupId, spec);
	}

	/**
	 * Default GET for a group id, matched when neither validateDelete nor validateName is in the
	 * query.
	 */
	@RequestMapping(value = "/nodes/{nodeId}/baselineGroups/{baselineGroupId}", method = RequestMethod.GET)
	@ResponseBody
	BaselineGroupDetailsModel getBaselineGroupDetails(@PathVariable("nodeId") String nodeId,
			@PathVariable("baselineGroupId") int baselineGroupId)
			throws UpdateManagerException {
		return _baselineGroupService.getDetails(nodeId, baselineGroupId);
	}

	/**
	 * Host-scoped variant keyed by contextObjectUri instead of nodeId, returning the
	 * attached-group view whose updates list defaults to empty.
	 */
	@RequestMapping(value = "/hosts/{contextObjectUri}/baselineGroups/{baselineGroupId}", method = RequestMethod.GET)
	@ResponseBody
	AttachedBaselineGroupDetailsModel getDetailsForHost(@PathVariable("contextObjectUri") String contextObjectUri,
			@PathVariable("baselineGroupId") int baselineGroupId) throws UpdateManagerException {
		return _baselineGroupService.getDetailsForHost(contextObjectUri, baselineGroupId);
	}

	/**
	 * Returns the service's entity list for this group within the given context object, unchanged.
	 */
	@RequestMapping(value = "/vcobjects/{contextObjectUri}/baselineGroups/{baselineGroupId}/assignedEntities", method = RequestMethod.GET)
	@ResponseBody
	List<ManagedEntityModel> getAssignedEntities(@PathVariable("contextObjectUri") String contextObjectUri,
			@PathVariable("baselineGroupId") int baselineGroupId) throws UpdateManagerException {
		return _baselineGroupService.getAssignedEntities(contextObjectUri, baselineGroupId);
	}

	/**
	 * Selected by detachBaselineGroup on the shared /vcobjects POST URL; as with createAndAttach,
	 * the path variable is unused and the service sees only the spec.
	 */
	@RequestMapping(value = "/vcobjects/{contextObjectUri}", params = {
			"detachBaselineGroup" }, method = RequestMethod.POST)
	public @ResponseBody
	OperationResult detach(@RequestBody DetachBaselineSpec spec) throws UpdateManagerException {
		return _baselineGroupService.detach(spec);
	}

	/**
	 * Node-scoped firmware details for a group; the host route below returns the same model type
	 * keyed by contextObjectUri.
	 */
	@RequestMapping(value = "/nodes/{nodeId}/baselineGroups/{baselineGroupId}/firmware", method = RequestMethod.GET)
	@ResponseBody
	List<FirmwareUpdateModel> getFirmwareDetails(@PathVariable("nodeId") String nodeId,
			@PathVariable("baselineGroupId") int baselineGroupId) throws UpdateManagerException {
		return _baselineGroupService.getFirmwareDetails(nodeId, baselineGroupId);
	}

	@RequestMapping(value = "/hosts/{contextObjectUri}/baselineGroups/{baselineGroupId}/firmware", method = RequestMethod.GET)
	@ResponseBody
	List<FirmwareUpdateModel> getFirmwareDetailsForHost(@PathVariable("contextObjectUri") String contextObjectUri,
			@PathVariable("baselineGroupId") int baselineGroupId) throws UpdateManagerException {
		return _baselineGroupService.getFirmwareDetailsForHost(contextObjectUri, baselineGroupId);
	}

	/**
	 * Returns the service's list of integers for the group without filtering or reordering.
	 */
	@RequestMapping(value = "/vcobjects/{contextObjectUri}/baselineGroups/{baselineGroupId}/firmwareBaselines", method = RequestMethod.GET)
	@ResponseBody
	List<Integer> getFirmwareBaselines(@PathVariable("contextObjectUri") String contextObjectUri,
			@PathVariable("baselineGroupId") int baselineGroupId) throws UpdateManagerException {
		return _baselineGroupService.getFirmwareBaselines(contextObjectUri, baselineGroupId);
	}
}
