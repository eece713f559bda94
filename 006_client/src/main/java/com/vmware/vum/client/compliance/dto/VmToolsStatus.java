/*
 * Lists the tools states; VmToolsComplianceModel starts at UNKNOWN, list items at UP_TO_DATE.
 */
package com.vmware.vum.client.compliance.dto;

/**
 * VM:Tools compliance status.
 */
public enum VmToolsStatus {
   NOT_INSTALLED,
   UPGRADE_AVAILABLE,
   UP_TO_DATE,
   GUEST_MANAGED,
   VERSION_UNSUPPORTED,
   UNKNOWN
}
