/*
 * Where a baseline comes from: a recommendation, predefined, or custom.
 */
package com.vmware.vum.client;

public enum BaselineType {

   RECOMMENDATION,
   PREDEFINED,
   CUSTOM
}
