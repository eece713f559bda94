/*
 * Holds fixed Version constants, one a minimum vCenter version, in a class that cannot be
 * instantiated.
 */
package com.vmware.vum.client.util;

public final class Requirements {

   private Requirements() {
   }

   public static final Version MIN_SUPPORTED_VCENTER = new Version("6.0");
   public static final Version VERSION_66 = new Version("6.6");
   public static final Version VERSION_68 = new Version("6.8");
}
