/*
 * Recall state carried by RecalledPatchModel, whose default is UNKNOWN.
 */
package com.vmware.vum.client.notifications.dto;

public enum PatchRecallStatus {
   /** The patch is recalled. */
   RECALLED,
   /** The recalled patch is fixed. */
   FIXED,
   /** The recall status is unknown. */
   UNKNOWN
}
