/*
 * Names a host affected by a notification, with its id and version.
 */
package com.vmware.vum.client.notifications.dto;

public class NotificationHostModel {
   public String hostId;
   public String name;
   public String version;
}
