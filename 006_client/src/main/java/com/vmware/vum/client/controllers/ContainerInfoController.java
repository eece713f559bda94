/*
 * Serves container information for folder, datacenter and cluster objects through one Spring MVC
 * handler. It passes the path's contextObjectUri to ContainerInfoService and writes the returned
 * model as the response body.
 */
package com.vmware.vum.client.controllers;

import com.vmware.vum.client.container.ContainerInfoService;
import com.vmware.vum.client.container.dto.ContainerInfoModel;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class ContainerInfoController {

	private ContainerInfoService service;

	public ContainerInfoController(ContainerInfoService hostCountService) {
		service = hostCountService;
	}

	/**
	 * All three patterns bind the same variable name, so the service gets only the identifier and
	 * not which of the three prefixes matched.
	 */
	@RequestMapping(value = {
			"/folders/{contextObjectUri}", "/datacenters/{contextObjectUri}", "/clusters/{contextObjectUri}" },
			method = RequestMethod.GET)
	public @ResponseBody
	ContainerInfoModel getContainerInfo(@PathVariable("contextObjectUri") String contextObjectUri) {
		return service.getContainerInfo(contextObjectUri);
	}
}
