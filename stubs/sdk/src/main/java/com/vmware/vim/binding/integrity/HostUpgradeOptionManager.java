// Stand-in for the integrity server SDK type, members the project calls only.
package com.vmware.vim.binding.integrity;

import com.vmware.vim.binding.vmodl.ManagedObject;

/**
 * Options of host upgrades.
 */
public interface HostUpgradeOptionManager extends ManagedObject {

   public class Options {
      public Boolean ignore3rdPartyModules;
   }
}
