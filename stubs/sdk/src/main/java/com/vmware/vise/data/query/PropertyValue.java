// Stand-in for the web client host SDK type, members the project calls only.
package com.vmware.vise.data.query;

import java.util.Objects;

/**
 * The value of one property of one object.
 */
public class PropertyValue {
   public Object resourceObject;
   public String propertyName;
   public Object value;

   /** Equal when of the same object, property and value (callers key maps by it). */
   @Override
   public boolean equals(Object o) {
      return o instanceof PropertyValue && Objects.equals(resourceObject, ((PropertyValue) o).resourceObject)
            && Objects.equals(propertyName, ((PropertyValue) o).propertyName) && Objects.equals(value, ((PropertyValue) o).value);
   }

   @Override
   public int hashCode() {
      return Objects.hash(resourceObject, propertyName, value);
   }
}
