package com.vmware.vum.model;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.integrity.BaselineComplianceStatus;
import com.vmware.vim.binding.integrity.BaselineGroupComplianceStatus;
import com.vmware.vim.binding.integrity.BaselineGroupManager;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.data;

/**
 * Contains data about baseline group's compliance.
 */
@data
public class BaselineGroupComplianceData extends DataObjectImpl {

   /** Serial version. */
   private static final long serialVersionUID = 1L;

   public String groupName;

   public String description;

   public BaselineComplianceStatus.Status complianceStatus;

   public int[] baselineIds;

   public int key;

   public ManagedObjectReference managedEntity;

   public String targetType;

   public String owner;

   /**
    * @param groupInfo the baseline group info
    * @param groupCompliance the compliance status of the group
    * @param entity the entity this compliance is related to
    */
   public BaselineGroupComplianceData(BaselineGroupManager.BaselineGroupInfo groupInfo,
         BaselineGroupComplianceStatus groupCompliance,
         ManagedObjectReference entity) {
      this.groupName = groupInfo.name;
      // Throws IllegalArgumentException if the group status string names no Status constant.
      this.complianceStatus = BaselineComplianceStatus.Status.valueOf(groupCompliance.status);
      // The array is shared with groupInfo, not copied, so changes to one show in the other.
      this.baselineIds = groupInfo.baseline;
      this.key = groupInfo.key;
      this.managedEntity = entity;
      this.targetType = groupInfo.targetType;
      this.description = groupInfo.description;
      this.owner = groupInfo.owner;
   }

}
