/*
 * Answers GET /vcenters with the VirtualCenterModel list that ServiceDiscovery reports, written as
 * JSON with no further processing.
 */
package com.vmware.vum.client.controllers;

import com.vmware.vum.client.ServiceDiscovery;
import com.vmware.vum.client.dto.VirtualCenterModel;

import java.util.List;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class VumServersController {

   private ServiceDiscovery serviceDiscovery;

   public VumServersController(ServiceDiscovery serviceDiscovery) {
      this.serviceDiscovery = serviceDiscovery;
   }

   /**
    * Declares no checked exception and holds no state between calls.
    */
   @RequestMapping(value = "/vcenters", method = RequestMethod.GET)
   public @ResponseBody
   List<VirtualCenterModel> getVumVirtualCenters() {
      return serviceDiscovery.getVumVirtualCenters();
   }
}
