/*
 * States a patch source connection check can report, including one while validation is still
 * running and one when the state is not known.
 */
package com.vmware.vum.client.settings;

public enum PatchSourceConnectivityStatus {
   VALIDATING,
   CONNECTED,
   NOT_CONNECTED,
   UNKNOWN
}
