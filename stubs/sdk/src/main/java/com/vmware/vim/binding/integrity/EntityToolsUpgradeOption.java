// Stand-in for the integrity server SDK type, members the project calls only.
package com.vmware.vim.binding.integrity;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

/**
 * Whether the tools of an entity are upgraded on power cycle.
 */
public class EntityToolsUpgradeOption {
   public ManagedObjectReference entity;
   public Boolean toolsUpgradeOnPowerCycle;

   public EntityToolsUpgradeOption() {
   }

   public EntityToolsUpgradeOption(Boolean toolsUpgradeOnPowerCycle, ManagedObjectReference entity) {
      this.toolsUpgradeOnPowerCycle = toolsUpgradeOnPowerCycle;
      this.entity = entity;
   }
}
