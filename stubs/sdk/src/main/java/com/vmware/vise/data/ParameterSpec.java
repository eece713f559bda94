// Stand-in for the web client host SDK type, members the project calls only.
package com.vmware.vise.data;

/**
 * A parameter passed along with the request of one property.
 */
public class ParameterSpec {
   public String propertyName;
   public Object parameter;
}
