/*
 * Categories an update can have, including recall kinds, plus ANY.
 */
package com.vmware.vum.client;

public enum UpdateCategory {

   SECURITY,
   BUGFIX,
   ENHANCEMENT,
   RECALL,
   RECALL_FIX,
   INFO,
   OTHER,
   ANY,
}
