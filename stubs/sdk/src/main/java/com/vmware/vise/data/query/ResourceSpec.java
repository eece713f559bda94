// Stand-in for the web client host SDK type, members the project calls only.
package com.vmware.vise.data.query;

import com.vmware.vise.data.Constraint;
import com.vmware.vise.data.PropertySpec;

/**
 * What a query selects and which properties it returns.
 */
public class ResourceSpec {
   public Constraint constraint;
   public PropertySpec[] propertySpecs;
}
