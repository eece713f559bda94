/*
 * Serves the display name of a context object through one GET route. The URI from the path goes to
 * the ObjectPropertiesService, and its KeyValuePair is returned as the response body.
 */
package com.vmware.vum.client.controllers;

import com.vmware.vum.client.KeyValuePair;
import com.vmware.vum.client.exceptions.UpdateManagerException;
import com.vmware.vum.client.properties.ObjectPropertiesService;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class PropertiesController {

   private ObjectPropertiesService objectPropertiesService;

   public PropertiesController(ObjectPropertiesService service) {
      objectPropertiesService = service;
   }

   /**
    * The name comes back as a key-value pair rather than a plain string.
    */
   @RequestMapping(value = "/vcobjects/{contextObjectUri}/name", method = RequestMethod.GET)
   @ResponseBody
   public KeyValuePair getName(@PathVariable("contextObjectUri") String contextObjectUri) throws UpdateManagerException {

      return objectPropertiesService.getName(contextObjectUri);
   }
}
