// Stand-in for the inventory server SDK type, members the project calls only.
package com.vmware.vim.binding.vim.vm;

/**
 * Tools settings of a virtual machine.
 */
public class ToolsConfigInfo {
   public enum UpgradePolicy {
      upgradeAtPowerCycle
   }
}
