/*
 * Whether remediation can run, cannot run, or is unknown.
 */
package com.vmware.vum.client;

public enum RemediationStatus {

   CAN_REMEDIATE,
   CAN_NOT_REMEDIATE,
   UNKNOWN
}
