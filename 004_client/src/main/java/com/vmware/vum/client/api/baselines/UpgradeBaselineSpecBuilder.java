/*
 * Converts a client BaselineDetailsSpec into a native HostUpgradeBaselineSpec for host upgrade
 * baselines. fillSpec copies the name and description and creates a fresh attribute typed Upgrade
 * for hosts. build then fills the upgrade-specific fields, and it has to run after fillSpec
 * because fillSpec replaces the attribute object.
 */
package com.vmware.vum.client.api.baselines;

import com.vmware.vim.binding.integrity.BaselineAttribute;
import com.vmware.vim.binding.integrity.BaselineSpec;
import com.vmware.vim.binding.integrity.HostUpgradeBaselineSpec;
import com.vmware.vim.binding.integrity.SoftwareUpdateInfo;
import com.vmware.vum.client.baselines.dto.BaselineDetailsSpec;
import com.vmware.vum.client.exceptions.UpdateManagerException;

public final class UpgradeBaselineSpecBuilder
{
   private UpgradeBaselineSpecBuilder() { }
   
   public static BaselineSpec build(BaselineDetailsSpec spec) throws UpdateManagerException
   {
      HostUpgradeBaselineSpec nativeSpec = new HostUpgradeBaselineSpec();
      
      fillSpec(nativeSpec, spec);
      
      // This repeats the type fillSpec already set, so the baseline is typed Upgrade either way.
      nativeSpec.attribute.type = BaselineAttribute.BaselineType.Upgrade.name();
      // Both version strings are left empty; the target release reaches the server only through
      // upgradeReleaseKey, copied next from the client spec.
      nativeSpec.upgradeTo = "";
      nativeSpec.upgradeToVersion = "";
      nativeSpec.upgradeReleaseKey = spec.upgradeReleaseKey;
      nativeSpec.attribute.targetComponent = SoftwareUpdateInfo.TargetComponent.HOST_GENERAL.name();      
      nativeSpec.attribute.extraAttribute = new String[] { BaselineAttribute.Attribute.Singleton.name() };
      return nativeSpec;
   }
   
   /**
    * This accepts the base BaselineSpec and touches only fields every baseline has, so unlike the
    * update builder it declares no exception.
    */
   private static void fillSpec(BaselineSpec nativeSpec, BaselineDetailsSpec spec)
   {
      nativeSpec.name = spec.name;
      nativeSpec.description = spec.description;
      nativeSpec.attribute = new BaselineAttribute();

      nativeSpec.attribute.type = BaselineAttribute.BaselineType.Upgrade.name();
      nativeSpec.attribute.targetType = SoftwareUpdateInfo.TargetType.HOST.name();      
   }
}
