// Stand-in for the web client host SDK type, members the project calls only.
package com.vmware.vise.data.query;

/**
 * The value of one property of one object.
 */
public class PropertyValue {
   public Object resourceObject;
   public String propertyName;
   public Object value;
}
