/*
 * Interface for upgrading VM tools and VM hardware. Each kind follows the same two steps: a query
 * by host id lists candidate VMs, and then an upgrade call takes a spec and returns an
 * OperationResult.
 */
package com.vmware.vum.client.remediate;

import com.vmware.vum.client.OperationResult;
import com.vmware.vum.client.compliance.dto.VmHardwareListItemModel;
import com.vmware.vum.client.compliance.dto.VmToolsListItemModel;
import com.vmware.vum.client.exceptions.UpdateManagerException;
import com.vmware.vum.client.remediate.dto.VmHardwareUpgradeSpec;
import com.vmware.vum.client.remediate.dto.VmToolsUpgradeSpec;

import java.util.List;

/**
 * The query methods return list item models from the compliance package, while the upgrade specs
 * come from the remediate package; the two kinds of upgrade use separate types throughout.
 */
public interface VmRemediaitonService {

   /**
    * Get vms to upgrade vmtools for specific host id
    * 
    * @param hostId
    *           - the id of host.
    * @return List of VmToolsListItemModel - vms for the vmtools upgrade
    * @throws UpdateManagerException
    */
   public List<VmToolsListItemModel> getVmsForVmToolsUpgrade(String hostId)
         throws UpdateManagerException;

   /**
    * Starts the vmtools upgrade.
    * 
    * @param spec
    * @throws UpdateManagerException
    */
   public OperationResult upgradeVmTools(VmToolsUpgradeSpec spec)
         throws UpdateManagerException;

   /**
    * Get vms to upgrade the vm hardware for specific host id
    * 
    * @param hostId
    * @throws UpdateManagerException
    */
   public List<VmHardwareListItemModel> getVmsForVmHardwareUpgrade(String hostId)
         throws UpdateManagerException;


   /**
    * Starts the vm hardware upgrade.
    * 
    * @param spec
    * @throws UpdateManagerException
    */
   public OperationResult upgradeVmHardware(VmHardwareUpgradeSpec spec)
         throws UpdateManagerException;

}
