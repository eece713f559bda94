package com.vmware.vum.client.api;

import com.vmware.vim.binding.vim.HostSystem;
import com.vmware.vise.data.query.ObjectReferenceService;
import com.vmware.vum.client.container.ContainerInfoService;
import com.vmware.vum.client.container.dto.ContainerInfoModel;
import com.vmware.vum.client.dataservice.QueryUtil;
import com.vmware.vum.client.exceptions.DataServiceException;

import java.util.Map;

/**
 * Retrieve container specific information
 */
public class ContainerInfoServiceImpl implements ContainerInfoService {

   private static final String CONTAINER_HOSTS_PROPERTY = "host";
   private static final String HOST_CONFIG_PRODUCT_VERSION = "config/product/version";
   private ObjectReferenceService objectReferenceService;

   ContainerInfoServiceImpl(ObjectReferenceService objectReferenceService) {
      this.objectReferenceService = objectReferenceService;
   }

   /**
    * Get container specific information for e.g. the number of associated hosts and their version,
    * ...etc.
    *
    * @param objectUri the uri of the container for which we want to retrieve the information
    * @return the container info
    */
   public ContainerInfoModel getContainerInfo(String objectUri) {

      final ContainerInfoModel model = new ContainerInfoModel();
      // The counts go straight into the model's own map, so the returned model carries them
      // without any copy step.
      final Map<String, Integer> map = model.hostCountByVersion;
      Object ref = objectReferenceService.getReference(objectUri);
      try {
         // Follows the container's "host" relation to its HostSystem objects and reads each host's
         // product version; the result is keyed by host reference.
         Map<Object, Map<String, Object>> response = QueryUtil
               .getPropertyForRelatedObjects(ref, CONTAINER_HOSTS_PROPERTY,
                     HostSystem.class.getSimpleName(), HOST_CONFIG_PRODUCT_VERSION)
               .getMap();
         for (Object mor : response.keySet()) {
            String version = (String) response.get(mor).get(HOST_CONFIG_PRODUCT_VERSION);
            // A version seen for the first time starts at zero, so hosts on versions A, A, B give
            // {A=2, B=1}.
            if (!map.containsKey(version)) {
               map.put(version, 0);
            }
            map.put(version, map.get(version) + 1);
         }
      } catch (final Exception e) {
         // Any failure in the query or in the String cast is rethrown wrapped as
         // DataServiceException.
         throw new DataServiceException(e);
      }

      return model;
   }
}
