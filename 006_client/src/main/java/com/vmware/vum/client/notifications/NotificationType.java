package com.vmware.vum.client.notifications;

/** 
 * Defines the possible notification types.
 */
public enum NotificationType {
   /** Alert notification. */
   ALERT,
   /** Warning notification. */
   WARNING,
   /** Information notification. */
   INFO
}
