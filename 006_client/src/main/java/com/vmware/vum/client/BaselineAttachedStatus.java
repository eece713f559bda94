/*
 * Four attachment states for a baseline, from none through group membership to attached.
 */
package com.vmware.vum.client;

public enum BaselineAttachedStatus {

   NONE,
   MEMBER_OF_GROUP,
   MEMBER_OF_ATTACHED_GROUP,
   ATTACHED
}
