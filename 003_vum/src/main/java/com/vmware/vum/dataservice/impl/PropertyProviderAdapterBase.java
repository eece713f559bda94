package com.vmware.vum.dataservice.impl;

import com.vmware.vise.data.PropertySpec;
import com.vmware.vise.data.query.DataServiceExtensionRegistry;
import com.vmware.vise.data.query.PropertyProviderAdapter;
import com.vmware.vise.data.query.PropertyRequestSpec;
import com.vmware.vise.data.query.ResultItem;
import com.vmware.vise.data.query.ResultSet;
import com.vmware.vise.data.query.TypeInfo;
import com.vmware.vise.util.ArrayUtil;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

/**
 * Base class for {@link PropertyProviderAdapter}s. It simplifies work with
 * {@link PropertyRequestSpec}s and {@link ResultSet}s by adding a convenience
 * method for easy property per object result fetch.
 */
abstract class PropertyProviderAdapterBase implements PropertyProviderAdapter {

   /**
    * {@inheritDoc}
    */
   @Override
   public void setExtensionRegistry(DataServiceExtensionRegistry registry) {
      // The adapter is registered only for the types returned by getProvidedTypeInfos, so that
      // method must be ready by the time the registry is set.
      registry.registerDataAdapter(this, getProvidedTypeInfos());
   }

   /**
    * Get the {@link TypeInfo}s defining which resources could be retrieved by this adapter.
    */
   protected abstract TypeInfo[] getProvidedTypeInfos();

   /**
    * {@inheritDoc}
    */
   @Override
   public ResultSet getProperties(PropertyRequestSpec propertyRequest) {
      // The objects to be processed.
      Object[] objects = propertyRequest.objects;
      // The properties to be fetched.
      PropertySpec[] propertySpecs = propertyRequest.properties;

      ResultSet result = new ResultSet();
      List<ResultItem> allItems = new ArrayList<ResultItem>();

      for (PropertySpec propertySpec : propertySpecs) {
         // Specs without property names are skipped. A failing spec does not stop the rest. Its
         // exception goes to result.error, and a later failure overwrites an earlier one, while
         // items already gathered are still returned.
         if( ! ArrayUtil.isNullOrEmpty(propertySpec.propertyNames) ) {
            try {
               List<ResultItem> items = getProperties(objects, propertySpec);
               allItems.addAll(items);
            } catch (Exception e) {
               // record the failure on the result set and go on with the next spec
               result.error = e;
            }
         }
      }

      result.items = ArrayUtil.toArray(allItems, ResultItem.class);
      return result;
   }

   /**
    * Get the properties specified in the given {@link PropertySpec} for each of the given objects.
    */
   protected List<ResultItem> getProperties(Object[] objects, PropertySpec propertySpec)
      throws Exception
   {
      List<ResultItem> result = new ArrayList<ResultItem>();
      for( Object objectReference : objects )
      {
         // Object references that are not URIs are skipped. A null item means no data for that
         // object and is left out.
         if( objectReference instanceof URI )
         {
            ResultItem itemPerObject = getProperties( (URI)objectReference, propertySpec );
            if( itemPerObject != null ) {
               result.add(itemPerObject);
            }
         }
      }
      return result;
   }

   /**
    * Get the properties specified in the given {@link PropertySpec} for the given object.
    */
   protected ResultItem getProperties(URI objectReference, PropertySpec propertySpec)
      throws Exception
   {
      // The default yields nothing, so subclasses override this to supply per-object properties.
      return null;
   }

}
