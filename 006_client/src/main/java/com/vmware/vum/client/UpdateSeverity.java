/*
 * Update severities ordered LOW to CRITICAL by ordinal, with ANY last.
 */
package com.vmware.vum.client;

public enum UpdateSeverity {

   LOW,
   MODERATE,
   IMPORTANT,
   CRITICAL,
   ANY,
}
