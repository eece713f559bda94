// Stand-in for the integrity server SDK type, members the project calls only.
package com.vmware.vim.binding.integrity;

/**
 * A notification published by the update source.
 */
public class NotificationInfo extends SoftwareUpdateInfo {
   public String notificationContent;

   public String getNotificationContent() {
      return notificationContent;
   }
}
