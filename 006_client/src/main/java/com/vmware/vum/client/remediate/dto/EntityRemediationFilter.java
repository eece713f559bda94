/*
 * Lists the kinds of update a remediation can cover: firmware only, software only, or both
 * together.
 */
package com.vmware.vum.client.remediate.dto;

public enum EntityRemediationFilter {
   FIRMWARE,
   SOFTWARE,
   BOTH
}
