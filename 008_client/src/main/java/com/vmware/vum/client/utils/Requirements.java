package com.vmware.vum.client.utils;

import com.vmware.vum.client.util.Version;

/**
 * Util class for general VUM requirements checking. (e.g. is the current
 * version of vSphere supported).
 *
 */
public final class Requirements {
   /**
    * Holder for static requirement constants only; never instantiated.
    */
   private Requirements() {
   }

   /**
    * minimum supported vSphere version.
    */
   public static final Version MIN_SUPPORTED_VCENTER = new Version("6.0");

}
