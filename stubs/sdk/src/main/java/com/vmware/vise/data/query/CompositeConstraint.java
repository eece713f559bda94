// Stand-in for the web client host SDK type, members the project calls only.
package com.vmware.vise.data.query;

import com.vmware.vise.data.Constraint;

/**
 * Combines nested constraints with a conjoiner.
 */
public class CompositeConstraint extends Constraint {
   public Constraint[] nestedConstraints;
   public Conjoiner conjoiner;
}
