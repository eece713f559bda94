/*
 * Interface for patch and extension data, with every call made through a host. Listing, searching
 * and details return PatchModel or its subclass PatchDetailsModel, so results compare by numeric
 * id. getSearchCriteriaDefinitions supplies vendor and product names that match the fields of a
 * PatchSearchCriteriaSpec. The baseline assignment calls read and change which baselines include a
 * given update.
 */
package com.vmware.vum.client.patches;

import com.vmware.vum.client.OperationResult;
import com.vmware.vum.client.baselines.SoftwareUpdateModel;
import com.vmware.vum.client.baselines.dto.BaselineAssignmentModel;
import com.vmware.vum.client.baselines.dto.BaselineAssignmentSpec;
import com.vmware.vum.client.exceptions.UpdateManagerException;
import com.vmware.vum.client.patches.dto.PatchDetailsModel;
import com.vmware.vum.client.patches.dto.PatchModel;
import com.vmware.vum.client.patches.dto.PatchSearchCriteriaDefinitions;
import com.vmware.vum.client.patches.dto.PatchSearchCriteriaSpec;

import java.util.List;

public interface PatchService {

   /**
    * Triggers download of the patches.
    * @param host
    */
   void downloadPatches(String host) throws UpdateManagerException;
   
   List <PatchModel> getPatches(String host) throws UpdateManagerException;
   
   /**
    * Extensions come back as PatchModel, the same type as patches.
    */
   List <PatchModel> getExtensions(String host) throws UpdateManagerException;
   
   /**
    * The patch is found by its vendor id and vendor together, which match PatchModel's idByVendor
    * and vendor fields rather than its numeric id.
    */
   PatchDetailsModel getPatchDetails(String host,  String vendorId, String vendor) throws UpdateManagerException;

   PatchSearchCriteriaDefinitions getSearchCriteriaDefinitions(String host) throws UpdateManagerException;
   
   /**
    * searchMatchedPatches and searchUnmatchedPatches take the same PatchSearchCriteriaSpec type,
    * so one spec can be passed to both.
    */
   List<PatchModel> searchMatchedPatches(String host, PatchSearchCriteriaSpec criteria) throws UpdateManagerException;
   
   List<PatchModel> searchUnmatchedPatches(String host, PatchSearchCriteriaSpec criteria) throws UpdateManagerException;

   /**
    * Retrieves the software updates for the specified hosts.
    * @param host - The host for which the operation should be executed
    * @param entityIds - The identifiers of the hosts
    * @throws UpdateManagerException
    */
   List<PatchModel> getSpecificHostUpdates(String host, int[] entityIds) throws UpdateManagerException;
   
   /**
    * Retrieves a list of all baselines and baseline groups the provided software update is a part of.
    * @param host - The host for which the operation should be executed
    * @param update - the software update
    * @throws UpdateManagerException
    */
   List<BaselineAssignmentModel> getBaselinesAssignments(String host,
         SoftwareUpdateModel update) throws UpdateManagerException;

   /**
    * Assigns and/or removes assigned baselines to specific updates
    * @param host - The host for which the operation should be executed
    * @param updateKey
    * @param assignments
    * @throws UpdateManagerException
    */
   OperationResult modifyBaselineAssignments(String host, int updateKey,
            BaselineAssignmentSpec assignments)
      throws UpdateManagerException;
   
}
