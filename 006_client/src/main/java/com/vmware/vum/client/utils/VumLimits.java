/*
 * Wraps the Limits constants in an enum so Jackson can serialize them.
 */
package com.vmware.vum.client.utils;

import com.fasterxml.jackson.annotation.JsonValue;

public enum VumLimits {
   MAX_HOSTS_FOR_PARALLEL_MMODE_REMEDIATION(Limits.MAX_HOSTS_FOR_PARALLEL_MMODE_REMEDIATION);

   /**
    * JSON output is this value, e.g. 64, not the constant's name.
    */
   @JsonValue
   private final Object value;

   VumLimits(Object value) {
      this.value =  value;
   }
}
