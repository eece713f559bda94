/*
 * Supplies the name, virtualCenter and virtualCenter.name properties of the VcIntegrity type, one
 * object reference at a time. For each URI it gets the Update Manager service for that server GUID
 * without logging in. It answers each recognised property name from that service and its VC
 * service.
 */
package com.vmware.vum.dataservice.impl;

import com.vmware.vim.binding.integrity.VcIntegrity;
import com.vmware.vise.data.PropertySpec;
import com.vmware.vise.data.common.NameValuePair;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.ResultItem;
import com.vmware.vise.data.query.TypeInfo;
import com.vmware.vise.util.ArrayUtil;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vum.VumRefUtil;
import com.vmware.vum.client.adapters.updatemanager.UpdateManagerService;
import com.vmware.vum.client.adapters.updatemanager.UpdateManagerServiceProvider;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 
 * Data Provider for the properties of the type VcIntegrity
 *
 */
public class VcIntegrityPropertyProvider
         extends
         PropertyProviderAdapterBase {

   private static final Log _logger = LogFactory.getLog(VcIntegrityPropertyProvider.class);

   /**
    * Root folder (VC) for this VumServer
    */
   public static final String VIRTUAL_CENTER_PROPERTY = "virtualCenter";
   /**
    * Root folder (VC) name for this VumServer
    */
   public static final String VIRTUAL_CENTER_NAME_PROPERTY = "virtualCenter.name";

   /**
    * Must be injected before getProperties runs. It resolves the Update Manager service for each
    * object's server.
    */
   private UpdateManagerServiceProvider _updateManagerServiceProvider;

   public VcIntegrityPropertyProvider() {
      _logger.info("instantiated");
   }

   public void setUpdateManagerServiceProvider(UpdateManagerServiceProvider usp) {
      _updateManagerServiceProvider = usp;
   }

   protected TypeInfo[] getProvidedTypeInfos() {

      TypeInfo ti = new TypeInfo();
      ti.type = VumRefUtil.toReferenceType(VcIntegrity.class);
      /** Supported properties */
      ti.properties =
         new String[] {"name",
                       VIRTUAL_CENTER_PROPERTY,
                       VIRTUAL_CENTER_NAME_PROPERTY};

      return new TypeInfo[] {ti};
   }

   /**
    * Unrecognised property names are skipped. If none matched, the method returns null instead of
    * an item with no properties.
    */
   protected ResultItem getProperties(URI objectReference,
                                      PropertySpec propertySpec)
         throws Exception {
      List<PropertyValue> propertyValues = new ArrayList<PropertyValue>();

      String vcGuid = VumRefUtil.getServerGuid(objectReference);
      // The service lookup is keyed by the server GUID taken from the object reference.
      UpdateManagerService umService =
         _updateManagerServiceProvider.getServiceWithoutLogin(vcGuid);

      for (String propertyName : propertySpec.propertyNames) {
         if ("name".equals(propertyName)) {
            PropertyValue propValue = new PropertyValue();
            propValue.propertyName = propertyName;
            propValue.value = umService.getName();
            propValue.resourceObject = objectReference;
            propertyValues.add(propValue);
         } else if (VIRTUAL_CENTER_PROPERTY.equals(propertyName) ||
                    VIRTUAL_CENTER_NAME_PROPERTY.equals(propertyName)) {

            // virtualCenter.name returns only the host of the VC service URL. virtualCenter pairs
            // that host with the root folder MoR for the VC service GUID, so both values come from
            // the same URL.
            Boolean onlyName = VIRTUAL_CENTER_NAME_PROPERTY.equals(propertyName);
            PropertyValue propValue = new PropertyValue();
            propValue.propertyName = propertyName;
            // A malformed service URL raises URISyntaxException, which propagates out of this
            // method through its throws clause.
            URI vcenterUri = new URI(umService.getVcService().getServiceUrl());
            propValue.value = onlyName ? vcenterUri.getHost() :
               new NameValuePair(vcenterUri.getHost(), ManagedObjectUtil.getRootFolder(umService.getVcService().getServiceGuid()));
            propValue.resourceObject = objectReference;
            propertyValues.add(propValue);
         }
      }

      if (propertyValues.size() > 0) {
         ResultItem result = new ResultItem();
         result.resourceObject = objectReference;
         result.properties = ArrayUtil.toArray(propertyValues, PropertyValue.class);
         return result;
      }
      return null;
   }
}
