/*
 * Summary of one notification as listed by getNotifications; its int id is the key
 * getNotificationDetails takes.
 */
package com.vmware.vum.client.notifications.dto;

import com.vmware.vum.client.UpdateCategory;
import com.vmware.vum.client.notifications.NotificationType;

import java.util.Date;

public class NotificationModel {

   public int id;
   public String name;
   public NotificationType type;
   public UpdateCategory category;
   public String vendor;
   public String idByVendor;
   public String release;
   public Date releaseDate;
   public String content;
}
