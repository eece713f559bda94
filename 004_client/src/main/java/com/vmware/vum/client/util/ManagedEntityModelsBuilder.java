/*
 * Turns an array of managed object references into a list of models holding each entity's uid,
 * name and version. Callers set the helper, references and server GUID through the chained
 * setters, then call build. build narrows the references with the server GUID, fetches three
 * properties for all of them in one data service query, and maps each returned entry to a model.
 */
package com.vmware.vum.client.util;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vum.client.dataservice.DataServiceResponse;
import com.vmware.vum.client.dataservice.QueryUtil;
import com.vmware.vum.client.dto.ManagedEntityModel;
import com.vmware.vum.client.exceptions.DataServiceException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Builder for creating managed entity model collection from reference set.
 */
public class ManagedEntityModelsBuilder {

   private static final Log LOG =
         LogFactory.getLog(ManagedEntityModelsBuilder.class);

   private static final String HOST_VERSION_PROPERTY =
         "summary.config.product.version";
   private static final String VM_VERSION_PROPERTY = "config.version";
   private static final String NAME = "name";

   /**
    * Used only in build to turn each returned reference into a uid, so it must be set before build
    * whenever the query returns entries.
    */
   private ObjectReferenceHelper objectReferenceHelper;
   private ManagedObjectReference[] references;
   private String serverGuid;

   /**
    * Sets the object reference helper.
    *
    * @param objectReferenceHelper the object reference helper.
    * @return the builder.
    */
   public ManagedEntityModelsBuilder setObjectReferenceHelper(ObjectReferenceHelper objectReferenceHelper) {
      this.objectReferenceHelper = objectReferenceHelper;
      return this;
   }

   /**
    * Sets the managed entity references.
    *
    * @param references the references.
    * @return the builder.
    */
   public ManagedEntityModelsBuilder setEntityReferences(ManagedObjectReference[] references) {
      this.references = references;
      return this;
   }

   /**
    * Sets the server GUID.
    *
    * @param serverGuid the server GUID.
    * @return the builder.
    */
   public ManagedEntityModelsBuilder setServerGuid(String serverGuid) {
      this.serverGuid = serverGuid;
      return this;
   }

   /**
    * Overwrites the references field with the result of the server GUID call, so a second build
    * works on the already narrowed array. Returns an empty list without querying when nothing is
    * left. Any failure in the query or the mapping is logged and rethrown as DataServiceException.
    */
   public List<ManagedEntityModel> build() {
      references =
            ObjectReferenceHelper.getReferencesWithServerGuid(references, serverGuid);

      List<ManagedEntityModel> result = new ArrayList<ManagedEntityModel>();

      if (references.length == 0) {
         return result;
      }

      try {
         // fetch entity name and product version
         DataServiceResponse response = QueryUtil.getProperties(references,
               new String[] {NAME, VM_VERSION_PROPERTY, HOST_VERSION_PROPERTY});
         Map<Object, Map<String, Object>> responseMap = response.getMap();

         // Models come out in the key iteration order of the response map, not the order of the
         // input array.
         for (Object reference : responseMap.keySet()) {
            ManagedEntityModel model = new ManagedEntityModel();
            model.id = objectReferenceHelper.getUid((ManagedObjectReference)reference);

            Map<String, Object> propertyMap = responseMap.get(reference);
            model.name = (String) propertyMap.get(NAME);

            // The host property wins whenever its key is present, even with a null value.
            // Otherwise the VM property is used, and an entity with neither gets a null version.
            model.version = propertyMap.containsKey(HOST_VERSION_PROPERTY) ?
                  (String) propertyMap.get(HOST_VERSION_PROPERTY) : (String) propertyMap.get(VM_VERSION_PROPERTY);

            result.add(model);
         }
      }
      catch (Exception e) {
         LOG.error("Failed to retrieve data for managed entities.", e);
         throw new DataServiceException(e);
      }

      return result;
   }
}
