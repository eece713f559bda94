// Stand-in for the web client host SDK type, members the project calls only.
package com.vmware.vise.data.query.util;

import com.vmware.vise.data.Constraint;
import com.vmware.vise.data.PropertySpec;
import com.vmware.vise.data.query.Comparator;
import com.vmware.vise.data.query.CompositeConstraint;
import com.vmware.vise.data.query.Conjoiner;
import com.vmware.vise.data.query.ObjectIdentityConstraint;
import com.vmware.vise.data.query.PropertyConstraint;
import com.vmware.vise.data.query.QuerySpec;
import com.vmware.vise.data.query.RelationalConstraint;
import com.vmware.vise.data.query.ResourceSpec;

/**
 * Builds constraints and query specs.
 */
public class QuerySpecBuilder {
   public PropertyConstraint createPropertyConstraint(String targetType, String propertyName,
         Comparator comparator, Object comparableValue) {
      PropertyConstraint result = new PropertyConstraint();
      result.targetType = targetType;
      result.propertyName = propertyName;
      result.comparator = comparator;
      result.comparableValue = comparableValue;
      return result;
   }

   public ObjectIdentityConstraint createObjectIdentityConstraint(Object target) {
      ObjectIdentityConstraint result = new ObjectIdentityConstraint();
      result.target = target;
      return result;
   }

   public RelationalConstraint createRelationalConstraint(String relation,
         Constraint constraintOnRelatedObject, Boolean hasInverseRelation, String targetType) {
      RelationalConstraint result = new RelationalConstraint();
      result.relation = relation;
      result.constraintOnRelatedObject = constraintOnRelatedObject;
      result.hasInverseRelation = hasInverseRelation;
      result.targetType = targetType;
      return result;
   }

   public Constraint combineIntoSingleConstraint(Constraint[] constraints, Conjoiner conjoiner) {
      CompositeConstraint result = new CompositeConstraint();
      result.nestedConstraints = constraints;
      result.conjoiner = conjoiner;
      return result;
   }

   public QuerySpec buildQuerySpec(Constraint constraint, String[] properties) {
      PropertySpec propertySpec = new PropertySpec();
      propertySpec.type = constraint.targetType;
      propertySpec.propertyNames = properties;
      QuerySpec result = new QuerySpec();
      result.resourceSpec = new ResourceSpec();
      result.resourceSpec.constraint = constraint;
      result.resourceSpec.propertySpecs = new PropertySpec[] { propertySpec };
      return result;
   }

   public QuerySpec buildQuerySpec(Object[] objects, String[] properties) {
      Constraint[] constraints = new Constraint[objects.length];
      for (int i = 0; i < objects.length; i++) {
         constraints[i] = createObjectIdentityConstraint(objects[i]);
      }
      return buildQuerySpec(combineIntoSingleConstraint(constraints, Conjoiner.OR), properties);
   }
}
