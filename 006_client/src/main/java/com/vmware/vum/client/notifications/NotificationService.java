/*
 * Interface for reading notifications through a host: getNotifications gives the summaries, and
 * the int id of one of them is what getNotificationDetails takes.
 */
package com.vmware.vum.client.notifications;

import com.vmware.vum.client.OperationResult;
import com.vmware.vum.client.exceptions.UpdateManagerException;
import com.vmware.vum.client.notifications.dto.NotificationDetailsModel;
import com.vmware.vum.client.notifications.dto.NotificationModel;

import java.util.List;

public interface NotificationService {

   List<NotificationModel> getNotifications(String hostId) throws UpdateManagerException;
   
   NotificationDetailsModel getNotificationDetails(String hostId, int notificationId)
      throws UpdateManagerException;
   
   /**
    * Gives back an OperationResult, not notifications; the list itself comes from
    * getNotifications.
    */
   OperationResult checkNotifications(String hostId) throws UpdateManagerException;
}
