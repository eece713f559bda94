package com.vmware.vum.client.capability;

import com.vmware.vum.client.VumCapability;

/**
 * Maps a capability key string to its matching VumCapability object.
 */
public interface VumCapabilityProvider {

   /**
    * Returns the corresponding VumCapability object for the provided capability key.
    */
   VumCapability getCapability(String capabilityKey);
}
