/*
 * Converts a client BaselineDetailsSpec into a native UpdateBaselineSpec for host patch or
 * extension baselines. build creates the native object and has fillSpec copy the name,
 * description, explicit update ids and optional search query and create a fresh attribute. build
 * then sets the target component, which only works because fillSpec has already created that
 * attribute.
 */
package com.vmware.vum.client.api.baselines;

import com.vmware.vim.binding.integrity.BaselineAttribute;
import com.vmware.vim.binding.integrity.BaselineSoftwareUpdates;
import com.vmware.vim.binding.integrity.BaselineSpec;
import com.vmware.vim.binding.integrity.SoftwareUpdateInfo;
import com.vmware.vim.binding.integrity.UpdateBaselineSpec;
import com.vmware.vum.client.BaselineContent;
import com.vmware.vum.client.api.updates.SearchSpecBuilder;
import com.vmware.vum.client.baselines.dto.BaselineDetailsSpec;
import com.vmware.vum.client.exceptions.UpdateManagerException;

public final class UpdateBaselineSpecBuilder
{
   private UpdateBaselineSpecBuilder() { }
   
   public static BaselineSpec build(BaselineDetailsSpec spec) throws UpdateManagerException
   {
      UpdateBaselineSpec nativeSpec = new UpdateBaselineSpec();
      
      fillSpec(nativeSpec, spec);

      // This must follow fillSpec, because fillSpec assigns a new BaselineAttribute and would
      // replace any value set before it.
      nativeSpec.attribute.targetComponent = SoftwareUpdateInfo.TargetComponent.HOST_GENERAL.name();
      
      return nativeSpec;
   }
   
   private static void fillSpec(UpdateBaselineSpec nativeSpec, BaselineDetailsSpec spec)
         throws UpdateManagerException
   {
      BaselineSoftwareUpdates updates = new BaselineSoftwareUpdates();
      
      updates.updateId = spec.updateIds;
      // Excluded ids are copied only together with a search query; when searchCriteria is null,
      // excludeUpdateIds is ignored and only updateIds define the baseline contents.
      if (null != spec.searchCriteria) {
         updates.query = SearchSpecBuilder.build(spec.searchCriteria);
         updates.excludedUpdateId = spec.excludeUpdateIds;
      }
      nativeSpec.updates = updates;
      nativeSpec.name = spec.name;
      nativeSpec.description = spec.description;
      nativeSpec.attribute = new BaselineAttribute();

      nativeSpec.attribute.targetType = SoftwareUpdateInfo.TargetType.HOST.name();
      // Comparing from the constant side tolerates a null spec.content; any content other than
      // EXTENSION or PATCH leaves attribute.type unset.
      if (BaselineContent.EXTENSION.equals(spec.content)) {
         nativeSpec.attribute.type = BaselineAttribute.BaselineType.Extension.name();
      } else if (BaselineContent.PATCH.equals(spec.content)) {
         nativeSpec.attribute.type = BaselineAttribute.BaselineType.Patch.name();
      }
   }
}
