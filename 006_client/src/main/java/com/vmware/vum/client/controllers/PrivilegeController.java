/*
 * Answers one GET route with the privileges granted on a context object, passing the object URI
 * from the path to the PrivilegeService and returning its model as the response body.
 */
package com.vmware.vum.client.controllers;

import com.vmware.vum.client.authorization.PrivilegeService;
import com.vmware.vum.client.dto.GrantedPrivilegesModel;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class PrivilegeController {

   private final PrivilegeService privilegeService;

   public PrivilegeController(PrivilegeService privilegeService) {
      this.privilegeService = privilegeService;
   }

   /**
    * Declares no checked exception, unlike the other controllers' handlers.
    */
   @RequestMapping(value = "/vcobjects/{contextObjectUri}/grantedPrivileges", method = RequestMethod.GET)
   @ResponseBody
   public GrantedPrivilegesModel getGrantedPrivileges(@PathVariable("contextObjectUri") String contextObjectUri) {

      return privilegeService.getGrantedPrivileges(contextObjectUri);
   }
}
