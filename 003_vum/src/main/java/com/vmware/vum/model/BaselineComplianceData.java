/*
 * Builds one row of compliance data for a baseline on a managed entity from a BaselineInfo and its
 * BaselineComplianceStatus. The constructor copies names and keys, turns the string status, type,
 * component and target type into enum constants with valueOf, and then derives an image key from
 * the target type. The upgrade release key is filled only for host upgrade baselines.
 */
package com.vmware.vum.model;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.integrity.BaselineAttribute;
import com.vmware.vim.binding.integrity.BaselineComplianceStatus;
import com.vmware.vim.binding.integrity.BaselineInfo;
import com.vmware.vim.binding.integrity.HostUpgradeBaselineSpec;
import com.vmware.vim.binding.integrity.SoftwareUpdateInfo;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.data;

/**
 * Contains data about baseline's / baseline group's compliance.
 */
@data
public class BaselineComplianceData extends DataObjectImpl {

   /** Serial version. */
   private static final long serialVersionUID = 1L;

   public String baselineName;

   public String description;

   public String baselineImage;

   public BaselineComplianceStatus.Status complianceStatus;

   public int key;

   public String upgradeReleaseKey;

   public String owner;

   public BaselineAttribute.BaselineType baselineType;

   public SoftwareUpdateInfo.TargetComponent targetComponent;

   public SoftwareUpdateInfo.TargetType targetType;

   public boolean directlyAttached;

   /** Entity for which this baseline compliance is related. */
   public ManagedObjectReference managedEntity;

   public BaselineComplianceData(BaselineInfo baselineInfo,
         BaselineComplianceStatus baselineCompliance,
         ManagedObjectReference entity, boolean directlyAttached) {
      com.vmware.vim.binding.integrity.BaselineSpec baselineSpec = baselineInfo.spec;

      this.baselineName = baselineSpec.name;
      this.description = baselineInfo.getSpec().getDescription();
      // Converted from the string status held by the compliance object, so the string must name a
      // Status constant.
      this.complianceStatus = BaselineComplianceStatus.Status
            .valueOf(baselineCompliance.status);
      this.baselineType = BaselineAttribute.BaselineType
            .valueOf(baselineSpec.attribute.type);
      this.managedEntity = entity;
      this.targetComponent = SoftwareUpdateInfo.TargetComponent
            .valueOf(baselineSpec.attribute.targetComponent);
      this.targetType = SoftwareUpdateInfo.TargetType.valueOf(baselineSpec.attribute.targetType);
      this.directlyAttached = directlyAttached;
      this.key = baselineInfo.key;

      // Both tests are needed: an Upgrade type alone does not prove the spec carries
      // upgradeReleaseKey. For any other baseline, upgradeReleaseKey stays null.
      if (baselineSpec.attribute.type.equals(BaselineAttribute.BaselineType.Upgrade.name())
         && baselineSpec instanceof HostUpgradeBaselineSpec) {
         HostUpgradeBaselineSpec spec = (HostUpgradeBaselineSpec) baselineSpec;
         this.upgradeReleaseKey = spec.upgradeReleaseKey;
      }

      // Must run after targetType is assigned, because resourceKeyByType switches on the field
      // rather than on its argument.
      this.baselineImage = resourceKeyByType(targetType);
      this.owner = baselineSpec.getOwner();
   }

   /**
    * Maps the target type to an image key, for example HOST gives "host-baseline". Any constant
    * other than VM, HOST or VA gives null.
    */
   private String resourceKeyByType(SoftwareUpdateInfo.TargetType type) {
      switch (targetType) {
         case VM:
            return "vm-baseline";
         case HOST:
            return "host-baseline";
         case VA:
            return "va-baseline";
         default:
            return null;
      }
   }
}
