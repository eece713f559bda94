/*
 * Maps a server NotificationInfo onto the client NotificationModel. Callers pass the source to
 * setInfo, which returns the builder for chaining, and then call build. Calling build with no info
 * set throws a NullPointerException on the first field read. The severity string is translated
 * into a NotificationType, and a missing severity counts as informational.
 */
package com.vmware.vum.client.api.notifications;

import com.vmware.vim.binding.integrity.NotificationInfo;
import com.vmware.vim.binding.integrity.SoftwareUpdateInfo;
import com.vmware.vum.client.api.updates.UpdateCategoryConverter;
import com.vmware.vum.client.notifications.NotificationType;
import com.vmware.vum.client.notifications.dto.NotificationModel;
import com.vmware.vum.client.util.VumApiUtil;

public class NotificationModelBuilder
{
   /**
    * This is shared state between setInfo and build; one builder can produce models for different
    * infos by calling setInfo again.
    */
   private NotificationInfo notificationInfo;
   
   public NotificationModelBuilder setInfo(NotificationInfo notificationInfo)
   {
      this.notificationInfo = notificationInfo;
      return this;
   }
   
   public NotificationModel build()
   {
      NotificationModel result = new NotificationModel();
      
      result.id = notificationInfo.key;
      result.idByVendor = notificationInfo.idByVendor;
      result.vendor = notificationInfo.vendor;
      result.name = notificationInfo.title;
      result.category = UpdateCategoryConverter.convert(notificationInfo.hostUpdateCategory);
      result.release = VumApiUtil.getReleases(notificationInfo);
      // With no release date from the server, releaseDate keeps the model's default value.
      if (null != notificationInfo.releaseDate) {
         result.releaseDate = notificationInfo.releaseDate.getTime();
      }
      result.type = getNotificationType(notificationInfo.severity);
      result.content = notificationInfo.notificationContent;
      
      return result;
      
   }

   /**
    * Maps Critical to ALERT, Important to WARNING, and Moderate, Low or null to INFO. valueOf
    * requires the exact constant name, so a string such as "critical" in lower case throws
    * IllegalArgumentException before the switch.
    */
   private static NotificationType getNotificationType(String severity)
   {
      if (severity == null) {
         return NotificationType.INFO;
      }
       
      SoftwareUpdateInfo.ImpactLevel nativeSeverity = SoftwareUpdateInfo.ImpactLevel.valueOf(severity);
       
      switch (nativeSeverity) {
          case Critical:
              return NotificationType.ALERT;
          case Important:
              return NotificationType.WARNING;
          case Moderate:
          case Low:
              return NotificationType.INFO;
          
          // This is reached only for an ImpactLevel constant that none of the cases above names.
          default:
              throw new IllegalArgumentException("Invalid notification severity name: " + severity);
      }
   }  
}
