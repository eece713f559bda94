/*
 * Reads one property of an inventory object named by a URI: the constructor wraps the given
 * reference service in a helper, which turns the URI into a managed object reference that a
 * data-service query then reads the property from.
 */
package com.vmware.vum.client.api;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.query.ObjectReferenceService;
import com.vmware.vum.client.KeyValuePair;
import com.vmware.vum.client.dataservice.QueryUtil;
import com.vmware.vum.client.exceptions.UpdateManagerException;
import com.vmware.vum.client.properties.ObjectPropertiesService;
import com.vmware.vum.client.util.ObjectReferenceHelper;

/**
 * Implements object properties service that relies on Virtual Infra data 
 * service.
 * 
 */
public class ObjectPropertiesServiceImpl implements ObjectPropertiesService {
   private final static String NAME = "name";
   
   private ObjectReferenceHelper objectReferenceHelper;

   public ObjectPropertiesServiceImpl(ObjectReferenceService objectReferenceService) {
      this.objectReferenceHelper = new ObjectReferenceHelper(objectReferenceService);
   }
   
   public KeyValuePair getName(String objectUri) throws UpdateManagerException {
      return getProperty(objectUri, NAME);
   }

   /**
    * Returns requested property for the specified object.
    */
   private KeyValuePair getProperty(final String objectUri, 
         final String prop) throws UpdateManagerException {
      final KeyValuePair pair = new KeyValuePair();
      // Runs outside the try, so anything thrown while resolving the URI reaches the caller
      // unwrapped.
      ManagedObjectReference ref = objectReferenceHelper.getReference(objectUri);
      pair.key = prop;
     
      try {
         pair.value = QueryUtil.getProperty(ref, prop, null);
      } catch (Exception e) {
         // Any exception from the query is wrapped, with the property and URI in the message and
         // the original kept as cause.
         throw new UpdateManagerException(
               "Failed to retrieve " + prop + " for managed entity with id: "
                     + objectUri, e);
      }
      
      return pair;
   }
}
