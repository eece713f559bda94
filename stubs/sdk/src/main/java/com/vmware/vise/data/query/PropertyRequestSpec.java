// Stand-in for the web client host SDK type, members the project calls only.
package com.vmware.vise.data.query;

import com.vmware.vise.data.PropertySpec;

/**
 * Asks a property provider for properties of objects.
 */
public class PropertyRequestSpec {
   public Object[] objects;
   public PropertySpec[] properties;
}
