/*
 * Serves a node's notifications over HTTP by passing path values straight to the
 * NotificationService injected through the constructor. Two GET routes list a node's notifications
 * and fetch one by id, and a POST carrying the checkNotifications parameter asks the service to
 * check for new ones. Each handler returns the service's result as the response body, and
 * UpdateManagerException propagates out of the handler unchanged.
 */
package com.vmware.vum.client.controllers;

import com.vmware.vum.client.OperationResult;
import com.vmware.vum.client.exceptions.UpdateManagerException;
import com.vmware.vum.client.notifications.NotificationService;
import com.vmware.vum.client.notifications.dto.NotificationDetailsModel;
import com.vmware.vum.client.notifications.dto.NotificationModel;

import java.util.List;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class NotificationsController {

   private final NotificationService notificationService;

   public NotificationsController(NotificationService notificationService) {
      this.notificationService = notificationService;
   }

   @RequestMapping(value = "/nodes/{nodeId}/notifications", method = RequestMethod.GET)
   @ResponseBody
   public List<NotificationModel> getNotifications(@PathVariable("nodeId") String nodeId)
         throws UpdateManagerException {

      return notificationService.getNotifications(nodeId);
   }

   /**
    * The notification id is bound as an int, so a non-numeric segment fails binding before the
    * service is called.
    */
   @RequestMapping(value = "/nodes/{nodeId}/notifications/{notificationId}", method = RequestMethod.GET)
   @ResponseBody
   public NotificationDetailsModel getNotificationDetails(@PathVariable("nodeId") String nodeId,
         @PathVariable("notificationId") int notificationId) throws UpdateManagerException {

      return notificationService.getNotificationDetails(nodeId, notificationId);
   }

   /**
    * Shares the node path with other POST handlers; the presence of the checkNotifications
    * parameter alone selects this one.
    */
   @RequestMapping(value = "/nodes/{nodeId}", params = "checkNotifications", method = RequestMethod.POST)
   @ResponseBody
   public OperationResult checkNotifications(@PathVariable("nodeId") String nodeId)
         throws UpdateManagerException {

      return notificationService.checkNotifications(nodeId);
   }
}
