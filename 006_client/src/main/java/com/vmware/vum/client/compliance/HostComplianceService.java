/*
 * Declares compliance queries and scan requests sent to an update manager server: summary, host,
 * container, firmware and home compliance views, attached baselines, per-baseline details and
 * installed updates. Every method takes updateManagerSoapUrl first, and none takes an entity
 * argument. scan and scheduleScan return an OperationResult and declare no exception; every other
 * method declares UpdateManagerException.
 */
package com.vmware.vum.client.compliance;

import com.vmware.vum.client.OperationResult;
import com.vmware.vum.client.compliance.dto.AttachedBaselineModel;
import com.vmware.vum.client.compliance.dto.ContainerComplianceDetailsModel;
import com.vmware.vum.client.compliance.dto.ContainerComplianceModel;
import com.vmware.vum.client.compliance.dto.FirmwareComplianceStatusModel;
import com.vmware.vum.client.compliance.dto.HomeComplianceModel;
import com.vmware.vum.client.compliance.dto.HostComplianceDetailsModel;
import com.vmware.vum.client.compliance.dto.HostComplianceModel;
import com.vmware.vum.client.compliance.dto.ScanModel;
import com.vmware.vum.client.compliance.dto.SummaryComplianceModel;
import com.vmware.vum.client.exceptions.UpdateManagerException;
import com.vmware.vum.client.settings.dto.ScheduledScanSpec;

import java.util.List;

public interface HostComplianceService {

   /**
    * Scans the entity selected in the inventory tree.
    */
   OperationResult scan(String updateManagerSoapUrl, ScanModel scanSpecMetadata);

   SummaryComplianceModel getSummaryCompliance(String updateManagerSoapUrl)
      throws UpdateManagerException;

   HostComplianceModel getHostCompliance(String updateManagerSoapUrl)
      throws UpdateManagerException;

   /**
    * Three methods return List<AttachedBaselineModel>: this host variant,
    * getContainerAttachedBaselines and the unqualified getAttachedBaselines, and all three take
    * only the URL.
    */
   List<AttachedBaselineModel> getHostAttachedBaselines(String updateManagerSoapUrl)
      throws UpdateManagerException;

   /**
    * Takes a baseline id and returns a list of detail entries for that baseline.
    */
   List<HostComplianceDetailsModel> getHostComplianceDetails(String updateManagerSoapUrl,
                                                             int baselineId) throws UpdateManagerException;

   /**
    * Returns a ContainerComplianceModel, the container counterpart of getHostCompliance with the
    * same URL-only signature.
    */
   ContainerComplianceModel getContainerCompliance(String updateManagerSoapUrl)
      throws UpdateManagerException;

   List<AttachedBaselineModel> getContainerAttachedBaselines(String updateManagerSoapUrl)
      throws UpdateManagerException;

   /**
    * Takes a baseline id. getContainerGroupComplianceDetails below takes a baseline group id
    * instead.
    */
   List<ContainerComplianceDetailsModel> getContainerComplianceDetails(String updateManagerSoapUrl,
                                                                       int baselineId) throws UpdateManagerException;

   /**
    * Returns the same ContainerComplianceDetailsModel list type as the per-baseline method above.
    */
   List<ContainerComplianceDetailsModel> getContainerGroupComplianceDetails(String updateManagerSoapUrl,
                                                                            int baselineGroupId) throws UpdateManagerException;

   /**
    * Takes a ScheduledScanSpec from the settings dto package and, like scan, declares no
    * UpdateManagerException.
    */
   OperationResult scheduleScan(String updateManagerSoapUrl,
                                ScheduledScanSpec scheduledScan);

   FirmwareComplianceStatusModel getFirmwareCompliance(String updateManagerSoapUrl)
      throws UpdateManagerException;

   HomeComplianceModel getHomeCompliance(String updateManagerSoapUrl)
      throws UpdateManagerException;

   /**
    * Returns a raw int array rather than a list of models like the methods around it.
    */
   int[] queryInstalledUpdates(String updateManagerSoapUrl) throws UpdateManagerException;

   List<AttachedBaselineModel> getAttachedBaselines(String updateManagerSoapUrl)
      throws UpdateManagerException;

   /**
    * Returns the upgrade compliance detail for one baseline as a single String.
    */
   String getUpgradeComplianceStatusDetails(
      String updateManagerSoapUrl, int baselineId) throws UpdateManagerException;
}
