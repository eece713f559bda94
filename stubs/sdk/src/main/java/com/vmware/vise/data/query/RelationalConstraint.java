// Stand-in for the web client host SDK type, members the project calls only.
package com.vmware.vise.data.query;

import com.vmware.vise.data.Constraint;

/**
 * Selects the objects related through a relation to the objects of another constraint.
 */
public class RelationalConstraint extends Constraint {
   public String relation;
   public Constraint constraintOnRelatedObject;
   public Boolean hasInverseRelation;
}
