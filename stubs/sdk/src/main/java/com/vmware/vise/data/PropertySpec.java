// Stand-in for the web client host SDK type, members the project calls only.
package com.vmware.vise.data;

/**
 * Names the properties to return for objects of a type, with optional parameters.
 */
public class PropertySpec {
   public String type;
   public String[] propertyNames;
   public ParameterSpec[] parameters;
}
