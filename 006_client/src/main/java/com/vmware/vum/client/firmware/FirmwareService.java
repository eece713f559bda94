package com.vmware.vum.client.firmware;

import com.vmware.vum.client.BaselineComplianceStatus;
import com.vmware.vum.client.KeyValuePair;
import com.vmware.vum.client.OperationResult;
import com.vmware.vum.client.exceptions.UpdateManagerException;
import com.vmware.vum.client.firmware.dto.FirmwareDetailsModel;
import com.vmware.vum.client.firmware.dto.FirmwareUpdateModel;
import com.vmware.vum.client.firmware.dto.HostsFirmwareImportedModel;

import java.net.MalformedURLException;
import java.util.List;

/**
 * The single-argument overloads declare no checked exception. The overloads taking baselineId
 * throw UpdateManagerException.
 */
public interface FirmwareService {

   /**
    * Check if vSAN-UMDS integration is available on the VC.
    * 
    * @param objectUri vSAN cluster URI for which to check the integration.
    * @return KeyValuePair<String, String> where the name is a boolean value for if the integration
    *         is available and the value is a VC version if the value of integration flag is True
    * @throws UpdateManagerException
    */
   KeyValuePair isVumVsanIntegrationAvailable(String objectUri) throws UpdateManagerException;

   /**
    * @param objectUri vSAN cluster URI for to get the firmware imported state for its hosts.
    * @return HostsFirmwareImportedModel model object which will contain a map of hosts and on
    *         whether firmware is imported for the particular host or not.
    */
   HostsFirmwareImportedModel getFirmwareImportedStatePerHost(String objectUri);

   /**
    * @param objectUri vSAN cluster URI for to get the firmware imported state for its hosts.
    * @param baselineId the firmware baseline, whose cluster is looked up.
    * @return HostsFirmwareImportedModel model object which will contain a map of hosts and on
    *         whether firmware is imported for the particular host or not.
    */
   HostsFirmwareImportedModel getFirmwareImportedStatePerHost(String objectUri,
         int baselineId) throws UpdateManagerException;

   /**
    * Returns the list with baseline firmware updates of type PACKAGE which apply to the host
    * based on the hosts hardware information and compliance data.
    * 
    * @param objectUri - vSAN cluster URI
    * @return List with all hosts with their applied updates
    */
   List<FirmwareUpdateModel> getBaselineFirmwareUpdates(String objectUri);

   /**
    * Returns specific host firmware update of type PACKAGE.
    *
    * @param objectUri - vSAN host URI
    * @return Per host firmware update
    */
   List<FirmwareUpdateModel> getBaselineFirmwareUpdatesForHost(String objectUri);

   /**
    * Returns all baseline firmware updates of type PACKAGE.
    * 
    * @param clusterId - vSAN cluster Id
    * @return List of all firmware updates for containers like clusters.
    */
   List<FirmwareUpdateModel> getBaselineFirmwareForContainer(String clusterId);

   /**
    * Returns the list with baseline firmware updates of type PACKAGE which apply to the host
    * based on the hosts hardware information and compliance data.
    * 
    * @param objectUri - vSAN cluster URI
    * @param baselineId - the firmware baseline
    * @return List with all hosts with their applied updates
    */
   List<FirmwareUpdateModel> getBaselineFirmwareUpdates(String objectUri, int baselineId)
         throws UpdateManagerException;

   /**
    * @param objectUri - vSAN cluster URI
    * @return Whether there are any updates found during scans.
    */
   boolean hasPendingFirmwareUpdates(String objectUri);

   /**
    * Check if there are pending vendor tool updates.
    * 
    * @param objectUri - vSAN cluster URI
    * @return KeyValuePair which keys are <NAME, NODES_WITH_PENDING_UPDATES>
    *         <Y, 10/10> means 10 out of 10 hosts have a pending update;
    *         <N, 0/10> means no pending tool updates on the 10 hosts in the cluster;
    *         <Y, 5/10> means 5 of 10 hosts have pending updates and the vendor tool has been
    *         utilized during the UMDS depot import;
    *         <N, 5/5> means 5 of 10 hosts have been removed from the vSAN cluster and there is no
    *         pending vendor tool update.
    */
   KeyValuePair hasPendingVendorToolUpdates(String objectUri);

   /**
    * Check if a pending vendor tool update is available for the host.
    *
    * @param objectUri - vSAN host URI
    * @return KeyValuePair telling whether there is a vendor tool update that the host needs.
    */
   KeyValuePair hasPendingVendorToolUpdatesOnHost(String objectUri);

   /**
    * Download and Install together the vendor tool on all the hosts from a cluster. There are 2
    * different cases been considered: 1. The Hardware Support Manager is an OEM and then the
    * installation will happen by HSM
    * 2. The HSM is not OEM in which case the installation will be done using Update Manager
    * API.
    * 
    * @param objectUri - vSAN cluster URI
    * @param vibUrl - address from where the file will be pulled.
    * @return OperationResult.
    */
   OperationResult installVendorTool(String objectUri, String vibUrl);

   /**
    * Download and Install together the vendor tool on all the hosts from a cluster. There are 2
    * different cases been considered: 1. The Hardware Support Manager is an OEM and then the
    * download and installation will happen by HSM
    * 2. The HSM is not OEM in which case the download and installation will be done using Update Manager
    * API.
    *
    * @param objectUri - vSAN cluster URI
    * @return OperationResult.
    */
   OperationResult downloadAndInstallAllVendorTools(String objectUri);

   /**
    * Import the firmware OS depot into UMDS.
    * 
    * @param objectUri The VC vSAN cluster URI on which the user would like to apply the updates
    *           using the imported depot. Format: VC<GUID>:Domain-c<Number>:urn
    *           :moid:vc:ClusterComputeResource:vsandatastore::vc:<VC_GUID>
    */
   OperationResult importFirmware(String objectUri);

   /**
    * Return the firmware download URLs after the scan for the cluster was finished.
    * 
    * @param clusterUri Cluster managed object ID
    * @return FirmwareDetailsModel
    */
   FirmwareDetailsModel getFirmwareComponentsDetails(String clusterUri) throws MalformedURLException;

   /**
    * Return the vendor tool download URLs after the scan for the cluster was finished.
    * 
    * @param objectUri Cluster managed object ID
    * @return FirmwareDetailsModel
    */
   public FirmwareDetailsModel getVendorToolDetails(String objectUri) throws MalformedURLException;

   /**
    * Get the last baseline compliance status for a vSAN cluster.
    * The return contains a compliance result and a map with all the compliance statuses for the
    * hosts in the cluster.
    * 
    * @param objectUri - vSAN cluster URI
    * @return BaselineComplianceStatus
    */
   BaselineComplianceStatus getFirmwareComplianceStatus(String objectUri);

   /**
    * @param objectUri vSAN cluster URI
    * @return A KeyValuePair<is recommendation available and VUM version> which if recommendation is
    *         enabled and the cluster exists and we can have a recommendation baseline attached then
    *         we return <true, {VUM version}> or <false, null> otherwise
    */
   KeyValuePair isBaselineRecommendationAvailable(String objectUri);

   /**
    * Get the firmware version recommendation for a specific vSAN ReadyNode.
    * The JSON node contains the model of the cluster for which the recommendation is made.
    *
    * @param objectUri vSAN cluster URI
    * @return A KeyValuePair<version, device ID> with the recommended firmware version and vendor
    *         tool device id or in case of an error any other type.
    */
   KeyValuePair getBaselineRecommendation(String objectUri);
}
