package com.vmware.vum.client;

/**
 * Constants keep this order in values(), ordinal() and compareTo().
 */
public enum VmHardwareStatus {

   /**
    * The host version value is unknown
    */
   UNKNOWN, 
   /**
    * The host does not have compatible upgrades.
    */
   UP_TO_DATE, 
   /**
    * The host has compatible upgrades.
    */
   UPGRADE_AVAILABLE;
}
