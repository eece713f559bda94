/*
 * Builds a host summary from inventory properties and lists a host's installed software.
 * getHostInfo reads product name, version, build and quick-boot capability in one property query
 * and fills a HostInfoModel, keeping defaults when data is absent. getInstalledSoftware asks the
 * compliance service for installed update ids, then resolves them to patch models through the
 * patch service.
 */
package com.vmware.vum.client.api;

import com.vmware.vise.data.query.ObjectReferenceService;
import com.vmware.vum.client.compliance.HostComplianceService;
import com.vmware.vum.client.dataservice.QueryUtil;
import com.vmware.vum.client.exceptions.DataServiceException;
import com.vmware.vum.client.exceptions.UpdateManagerException;
import com.vmware.vum.client.host.HostInfoService;
import com.vmware.vum.client.host.QuickBootMode;
import com.vmware.vum.client.host.dto.HostInfoModel;
import com.vmware.vum.client.patches.PatchService;
import com.vmware.vum.client.patches.dto.PatchModel;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Default implementation of the
 * {@link com.vmware.vum.client.host.HostInfoService}
 */
public class HostInfoServiceImpl implements HostInfoService {

   private static final String HOST_PRODUCT_NAME_PROPERTY = "config.product.name";

   private static final String HOST_BUILD_PROPERTY = "config.product.build";

   private static final String QUICK_BOOT_PROPERTY = "capability.quickBootSupported";

   private ObjectReferenceService objectReferenceService;
   private HostComplianceService complianceService;
   private PatchService patchService;

   public HostInfoServiceImpl(ObjectReferenceService objectReferenceService,
         HostComplianceService complianceService, PatchService patchService) {
      this.objectReferenceService = objectReferenceService;
      this.complianceService = complianceService;
      this.patchService = patchService;
   }

   public HostInfoModel getHostInfo(String hostUri) {
      HostInfoModel model = new HostInfoModel();
      // Stays NOT_SUPPORTED unless the quick-boot property is present in the query result.
      model.quickBootMode = QuickBootMode.NOT_SUPPORTED;

      Object ref = this.objectReferenceService.getReference(hostUri);

      try {
         Map<String, Object> props = (Map<String, Object>) QueryUtil
               .getProperties(ref,
                     new String[] { HOST_PRODUCT_NAME_PROPERTY,
                           "config.product.version", HOST_BUILD_PROPERTY,
                           QUICK_BOOT_PROPERTY }).getMap().get(ref);

         // When the query returns no entry for this reference the model is returned with only its
         // defaults.
         if (props == null || props.keySet().isEmpty()) {
            return model;
         }

         String buildNumber = (String) props.get(HOST_BUILD_PROPERTY);
         if (buildNumber != null) {
            // A build string such as "123" becomes 123; non-numeric text throws
            // NumberFormatException, which the catch below wraps.
            model.build = Long.parseLong(buildNumber);
         }

         model.release = (String) props.get("config.product.version");
         model.hypervisor = (String) props.get(HOST_PRODUCT_NAME_PROPERTY);

         // A present property maps true to ON and false to OFF; an absent one leaves
         // NOT_SUPPORTED.
         if (props.containsKey(QUICK_BOOT_PROPERTY)) {
            Boolean quickBootSupported = (Boolean) props
                  .get(QUICK_BOOT_PROPERTY);
            model.quickBootMode = quickBootSupported ? QuickBootMode.ON
                  : QuickBootMode.OFF;
         }

         return model;
      } catch (final Exception e) {
         // Any failure, including a cast or parse error, reaches the caller as a
         // DataServiceException.
         throw new DataServiceException(e);
      }
   }

   public List<PatchModel> getInstalledSoftware(final String hostUri)
         throws UpdateManagerException {
      int[] updateIds =
            this.complianceService.queryInstalledUpdates(hostUri);
      // Null or no ids return an empty list without calling the patch service.
      if (updateIds == null || updateIds.length == 0) {
         return Collections.emptyList();
      }

      return patchService.getSpecificHostUpdates(hostUri, updateIds);
   }
}
