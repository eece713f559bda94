package com.vmware.vum.client.dataservice;

import com.vmware.vise.data.query.PropertyValue;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Holds a data service result and groups its property values by resource object on first use of
 * getMap.
 */
public class DataServiceResponse {

   private final PropertyValue[] propertyValues;
   private Map<Object, Map<String, Object>> mappedProperties;
   private final String[] properties;

   /**
    * Both arrays are stored as given, and the getters return them without copying.
    */
   public DataServiceResponse(final PropertyValue[] propertyValues, final String[] properties) {
      this.properties = properties;
      this.propertyValues = propertyValues;
   }

   public String[] getRequestedProperties() {
      return this.properties;
   }

   public PropertyValue[] getPropertyValues() {
      return this.propertyValues;
   }

   /**
    * A map keyed by ResourceObject. The values are HashMaps with keys - property name and values - property value
    * 
    * @return the requested properties in a map form
    */
   public Map<Object, Map<String, Object>> getMap() {
      //Map whould not be initialized unless someone calls this method
      if (this.mappedProperties == null) {
         // The map is built once. Later calls reuse it, so changes made to the property array
         // after the first call are not reflected.
         this.mappedProperties = new HashMap<Object, Map<String, Object>>();
         //Fill the map with values obtained from the data service
         if (this.propertyValues != null) {
            // If one resource object repeats a property name, the last value wins.
            for (final PropertyValue propertyValue : this.propertyValues) {
               final Object resourceObject = propertyValue.resourceObject;
               Map<String, Object> resourceProperties;
               // Resource objects are matched by equals/hashCode, so equal objects share one inner
               // map.
               if (this.mappedProperties.containsKey(resourceObject)) {
                  //Get an already initialized  HashMap
                  resourceProperties = this.mappedProperties.get(resourceObject);
               } else {
                  //Create and put a new HashMap
                  resourceProperties = new HashMap<String, Object>();
                  // Only the outer map is wrapped as unmodifiable. The inner maps handed out stay
                  // modifiable.
                  this.mappedProperties.put(resourceObject, resourceProperties);
               }
               //Put the property value to the map
               resourceProperties.put(propertyValue.propertyName, propertyValue.value);
            }
         }
      }
      //Return the map
      return Collections.unmodifiableMap(this.mappedProperties);
   }

   /**
    * The key set comes from the unmodifiable view, so it cannot be changed through here.
    */
   public Set<Object> getResourceObjects() {
      return getMap().keySet();
   }
}
