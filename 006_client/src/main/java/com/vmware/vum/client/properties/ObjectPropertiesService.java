/*
 * Interface that resolves an entity id to its name.
 */
package com.vmware.vum.client.properties;

import com.vmware.vum.client.KeyValuePair;
import com.vmware.vum.client.exceptions.UpdateManagerException;

/**
 * Interface providing various Properties information for Update Manager.
 */
public interface ObjectPropertiesService {

   /**
    * The result is a KeyValuePair, not a plain string.
    */
   public KeyValuePair getName(String entityId) throws UpdateManagerException;
}
