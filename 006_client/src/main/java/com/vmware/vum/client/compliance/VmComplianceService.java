/*
 * Declares VM compliance queries and actions, most keyed by a context object URI: overall
 * compliance, tools and hardware compliance lists, cluster statistics and list views, an
 * auto-update-on-reboot setting, and a scan. Query methods return model objects, while
 * setAutoUpdateOnReboot and scan return an OperationResult.
 */
package com.vmware.vum.client.compliance;

import com.vmware.vum.client.OperationResult;
import com.vmware.vum.client.compliance.dto.ScanModel;
import com.vmware.vum.client.compliance.dto.VmComplianceModel;
import com.vmware.vum.client.compliance.dto.VmHardwareClusterStatisticsViewModel;
import com.vmware.vum.client.compliance.dto.VmHardwareComplianceModel;
import com.vmware.vum.client.compliance.dto.VmHardwareViewModel;
import com.vmware.vum.client.compliance.dto.VmToolsAutoUpdateOnRebootSpec;
import com.vmware.vum.client.compliance.dto.VmToolsClusterStatisticsViewModel;
import com.vmware.vum.client.compliance.dto.VmToolsComplianceModel;
import com.vmware.vum.client.compliance.dto.VmToolsViewModel;
import com.vmware.vum.client.exceptions.UpdateManagerException;

import java.util.List;

public interface VmComplianceService {

   public VmComplianceModel getVmCompliance(String contextObjectUri) throws UpdateManagerException;

   public List<VmToolsComplianceModel> getVmToolsCompliance(String contextObjectUri) throws UpdateManagerException;

   public List<VmHardwareComplianceModel> getVmHardwareCompliance(String contextObjectUri)
         throws UpdateManagerException;

   /**
    * Takes a spec rather than a context URI and reports its outcome as an OperationResult.
    */
   public OperationResult setAutoUpdateOnReboot(VmToolsAutoUpdateOnRebootSpec spec) throws UpdateManagerException;

   public VmHardwareClusterStatisticsViewModel getVmHardwareClustersList(String contextObjectUri) throws UpdateManagerException;

   public VmHardwareViewModel getVmHardwareList(String contextObjectUri) throws UpdateManagerException;

   public VmHardwareViewModel getVmHardwareListForCluster(String contextObjectUri) throws UpdateManagerException;

   public VmToolsViewModel getVmToolsList(String contextObjectUri) throws UpdateManagerException;

   public VmToolsViewModel getVmToolsListForCluster(String contextObjectUri) throws UpdateManagerException;

   public VmToolsClusterStatisticsViewModel getVmToolsStatisticsList(String contextObjectUri) throws UpdateManagerException;

   /**
    * Unlike every other method here, declares no UpdateManagerException, so implementations can
    * report failure only through the returned OperationResult or unchecked exceptions.
    */
   public OperationResult scan(String contextObjectUri, ScanModel scanModel);
}
