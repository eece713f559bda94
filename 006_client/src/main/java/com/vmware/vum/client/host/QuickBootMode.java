package com.vmware.vum.client.host;

/**
 * Indicates if a host supports QuickBoot.
 */
public enum QuickBootMode {
   /** QuickBoot is not supported. */
   NOT_SUPPORTED, 
   /** QuickBoot is off. */
   OFF,
   /** QuickBoot is on. */
   ON
}
