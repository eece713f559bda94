// Stand-in for the integrity server SDK type, members the project calls only.
package com.vmware.vim.binding.integrity;

import com.vmware.vim.binding.vmodl.ManagedObject;

/**
 * Keeps the license agreement state of appliance upgrades.
 */
public interface EulaManager extends ManagedObject {
   EulaStatus getEulaState(int upgradeKey);

   void setEulaState(int upgradeKey, boolean accept);

   /**
    * The license agreement texts of an upgrade.
    */
   String[] retrieveEulaDetails(int upgradeKey);

   /**
    * Whether the license agreement of an upgrade was accepted.
    */
   enum EulaStatus {
      EULA_ACCEPTED, EULA_NOTACCEPTED, EULA_NOTAPPLICABLE
   }
}
