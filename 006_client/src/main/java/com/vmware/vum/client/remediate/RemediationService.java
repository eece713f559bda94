/*
 * Interface for host remediation: it reads the baselines, hosts and updates in scope, runs a
 * precheck, and then remediates or stages patches. Most calls take the id of the host performing
 * the operation, while remediate and stagePatches take only a spec object. The precheck calls
 * belong together: precheck starts a run, and getPrecheckStatus reports on that pending run, so it
 * is meant to follow precheck. getPrecheckSummary then returns the summary of the precheck.
 */
package com.vmware.vum.client.remediate;

import com.vmware.vum.client.OperationResult;
import com.vmware.vum.client.baselines.dto.BaselineModel;
import com.vmware.vum.client.exceptions.UpdateManagerException;
import com.vmware.vum.client.remediate.dto.BaselineRemediationSpec;
import com.vmware.vum.client.remediate.dto.EntityRemediationSpec;
import com.vmware.vum.client.remediate.dto.EntityStagingSpec;
import com.vmware.vum.client.remediate.dto.PatchesForHostsQueryModel;
import com.vmware.vum.client.remediate.dto.RemediationHostModel;
import com.vmware.vum.client.remediate.dto.RemediationPrecheckResultModel;
import com.vmware.vum.client.remediate.dto.RemediationPrecheckStatusModel;
import com.vmware.vum.client.remediate.dto.RemediationPrecheckSummaryModel;
import com.vmware.vum.client.remediate.dto.RemediationUpdatesModel;

import java.util.List;

/**
 * Interface providing various operations to the Update Manager
 * remediation API.
 */
public interface RemediationService {

   /**
    * Returns a list of baselines with their information that match the
    * specified remediation specs.
    * 
    * @param hostId
    *           - the id of the host that is performing the Update Manager
    *           operation
    * @param baselineRemediationSpecs
    *           - the specs of the baselines for the remediation
    * @throws UpdateManagerException
    */
   List<BaselineModel> getBaselineForRemediation(
         String hostId, BaselineRemediationSpec [] baselineRemediationSpecs)
         throws UpdateManagerException;

   /**
    * Returns a list of the hosts compliance data for the specified host ids.
    * 
    * @param hostId
    *           - the id of the host that is performing the Update Manager
    *           operation
    * @param baselineIds
    *           - the baselines of the remediation
    * @throws UpdateManagerException
    */
   List<RemediationHostModel> getHostsForRemediation(
         String hostId, int[] baselineIds) throws UpdateManagerException;

   /**
    * Returns information about the updates for a set of baselines and hosts.
    * 
    * @param hostId
    *           - the id of the host that is performing the Update Manager
    *           operation
    * @param remediationUpdatesQuery
    *           - query data object that holds information about query
    *           criteria(which baselines and which hosts)
    * @throws UpdateManagerException
    */
   RemediationUpdatesModel getPatchesForRemediation(
         String hostId,
         PatchesForHostsQueryModel remediationUpdatesQuery)
         throws UpdateManagerException;

   /**
    * Initiates procedure that runs the precheck flow.
    * 
    * @param hostId
    *           - the host that is initiating the operation
    * @return - the precheck results.
    * @throws UpdateManagerException
    */
   List<RemediationPrecheckResultModel> precheck(String hostId) throws UpdateManagerException;

   /**
    * Queries the status of the pending precheck operation.
    * 
    * @param hostId
    *           - the host that is initiating the operation
    * @return - the precheck status
    * @throws UpdateManagerException
    */
   RemediationPrecheckStatusModel getPrecheckStatus(String hostId) throws UpdateManagerException;

   /**
    * Returns the summary of the precheck.
    * 
    * @param hostId
    *           - the host that is initiating the operation
    * @return - the precheck summary
    * @throws UpdateManagerException
    */
   RemediationPrecheckSummaryModel getPrecheckSummary(String hostId)
         throws UpdateManagerException;

   /**
    * Starts remediation according to the provided parameters.
    * 
    * @param spec
    *           - object that specifies various remediation options
    * @return - operation result
    * @throws UpdateManagerException
    */
   OperationResult remediate(EntityRemediationSpec spec)
         throws UpdateManagerException;

   /**
    * Counterpart to remediate that takes an EntityStagingSpec instead of a remediation spec; like
    * remediate, it takes no host id and returns only an OperationResult.
    */
   OperationResult stagePatches(EntityStagingSpec spec)
         throws UpdateManagerException;
}
