package com.vmware.vum.client.api.updates;

/**
 * Defines the types of patch bundles.
 */
public enum PatchBundleType {

   /**
    * Declaration order fixes each constant's ordinal and its position in values().
    */
   PATCH, EXTENSION, NOTIFICATION;
   
}
