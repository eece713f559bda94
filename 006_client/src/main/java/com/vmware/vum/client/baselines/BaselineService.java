/*
 * Declares the calls a client makes to an update manager server for single baselines: listing,
 * remediation models, definitions, details, patches, attachable items, attached entities, attach,
 * detach, create, update, duplicate, delete, name checks and enabling VM-related support. Every
 * method declares UpdateManagerException. Only attach, createAndAttachBaseline and detach take a
 * single spec object; every other method takes updateManagerSoapUrl first. Baselines are addressed
 * by int id.
 */
package com.vmware.vum.client.baselines;

import com.vmware.vum.client.BaselineAttachedStatus;
import com.vmware.vum.client.OperationResult;
import com.vmware.vum.client.baselines.dto.AttachBaselinesSpec;
import com.vmware.vum.client.baselines.dto.AttachableGroupsAndBaselinesModel;
import com.vmware.vum.client.baselines.dto.BaselineDetailsModel;
import com.vmware.vum.client.baselines.dto.BaselineDetailsSpec;
import com.vmware.vum.client.baselines.dto.BaselineModel;
import com.vmware.vum.client.baselines.dto.BaselineRemediationModel;
import com.vmware.vum.client.baselines.dto.CreateAndAttachBaselineSpec;
import com.vmware.vum.client.baselines.dto.CreateBaselineModel;
import com.vmware.vum.client.baselines.dto.DetachBaselineSpec;
import com.vmware.vum.client.baselines.dto.DuplicateBaselineSpec;
import com.vmware.vum.client.baselines.dto.PatchesFilterSpec;
import com.vmware.vum.client.dto.ManagedEntityModel;
import com.vmware.vum.client.dto.ShortDetailsModel;
import com.vmware.vum.client.exceptions.UpdateManagerException;
import com.vmware.vum.client.patches.dto.PatchModel;

import java.util.List;

public interface BaselineService {

   List<BaselineModel> getAllBaselines(String updateManagerSoapUrl)
      throws UpdateManagerException;

   /**
    * Takes many baseline ids at once and returns an array, the same shape as the baseline-group
    * variant.
    */
   BaselineRemediationModel[] getBaselineRemediationModels(
      String updateManagerSoapUrl, int[] baselineIds)
      throws UpdateManagerException;

   /**
    * Returns the definition as a CreateBaselineModel, while create and update take a
    * BaselineDetailsSpec, so the read and write types differ.
    */
   CreateBaselineModel getBaselineDefinitionDetails(String updateManagerSoapUrl, int baselineId)
      throws UpdateManagerException;

   /**
    * Takes a raw array of baseline ids; the method below takes a PatchesFilterSpec instead, and
    * its name covers both baselines and baseline groups.
    */
   List<PatchModel> getPatchesForBaselines(String updateManagerSoapUrl,
                                           int[] baselineIds) throws UpdateManagerException;

   List<PatchModel> getPatchesForBaselinesAndBaselineGroups(
      String updateManagerSoapUrl, PatchesFilterSpec patchesFilter)
      throws UpdateManagerException;

   /**
    * Takes only the server URL and returns one model whose type name covers both groups and
    * baselines.
    */
   AttachableGroupsAndBaselinesModel getAttachableBaselines(
      String updateManagerSoapUrl) throws UpdateManagerException;

   List<ManagedEntityModel> getAssignedEntities(String updateManagerSoapUrl,
                                                int baselineId) throws UpdateManagerException;

   OperationResult attach(AttachBaselinesSpec attachData)
      throws UpdateManagerException;

   OperationResult createAndAttachBaseline(CreateAndAttachBaselineSpec createAndAttach)
      throws UpdateManagerException;

   /**
    * Takes the same DetachBaselineSpec type that BaselineGroupService.detach takes.
    */
   OperationResult detach(DetachBaselineSpec attachData)
      throws UpdateManagerException;

   /**
    * Shares the DuplicateBaselineSpec type with BaselineGroupService.duplicate.
    */
   OperationResult duplicate(String updateManagerSoapUrl, int baselineId,
                             DuplicateBaselineSpec duplicateData)
      throws UpdateManagerException;

   /**
    * Returns a BaselineAttachedStatus for the same id that delete takes, separate from delete's
    * OperationResult.
    */
   BaselineAttachedStatus validateDelete(String updateManagerSoapUrl, int baselineId)
      throws UpdateManagerException;

   OperationResult delete(String updateManagerSoapUrl, int baselineId)
      throws UpdateManagerException;

   /**
    * Checks a candidate name on its own, with no baseline id, and returns a plain boolean.
    */
   boolean validateName(String updateManagerSoapUrl, String name)
      throws UpdateManagerException;

   OperationResult create(String updateManagerSoapUrl,
                          BaselineDetailsSpec newBaseline) throws UpdateManagerException;

   OperationResult update(String updateManagerSoapUrl, int baselineId,
                          BaselineDetailsSpec baselineToUpdate) 
      throws UpdateManagerException;

   /**
    * Returns a ShortDetailsModel from the shared dto package; getBaselineDetails below returns the
    * fuller BaselineDetailsModel for the same arguments.
    */
   ShortDetailsModel getShortDetails(String updateManagerSoapUrl, int baselineId)
      throws UpdateManagerException;

   BaselineDetailsModel getBaselineDetails(String updateManagerSoapUrl, int baselineId)
      throws UpdateManagerException;

   /**
    * Marked deprecated, so new callers should not depend on it; the two methods below have the
    * same URL-only signature.
    */
   @Deprecated
   OperationResult enableVmCompliance(String updateManagerSoapUrl)
      throws UpdateManagerException;

   OperationResult enableVmHardwareSupport(String updateManagerSoapUrl)
      throws UpdateManagerException;

   OperationResult enableVmToolsSupport(String updateManagerSoapUrl)
      throws UpdateManagerException;
}
