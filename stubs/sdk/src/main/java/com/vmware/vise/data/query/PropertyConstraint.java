// Stand-in for the web client host SDK type, members the project calls only.
package com.vmware.vise.data.query;

import com.vmware.vise.data.Constraint;

/**
 * Selects the objects whose property compares to a value.
 */
public class PropertyConstraint extends Constraint {
   public String propertyName;
   public Object comparableValue;
   public Comparator comparator;
}
