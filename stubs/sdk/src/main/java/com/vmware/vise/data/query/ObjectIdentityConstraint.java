// Stand-in for the web client host SDK type, members the project calls only.
package com.vmware.vise.data.query;

import com.vmware.vise.data.Constraint;

/**
 * Selects one object by its reference.
 */
public class ObjectIdentityConstraint extends Constraint {
   public Object target;
}
