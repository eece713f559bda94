/*
 * Declares the calls a client makes to an update manager server for baseline groups: listing them,
 * remediation models, definition and detail lookups, firmware data, name and delete checks, and
 * create, create-and-attach, update, duplicate, detach and delete. All but
 * createAndAttachBaselineGroup and detach take updateManagerSoapUrl as their first argument, while
 * those two get everything from their spec objects. Every method declares UpdateManagerException.
 * Groups are addressed by int id, and duplicate and detach reuse DuplicateBaselineSpec and
 * DetachBaselineSpec from the single-baseline dto package.
 */
package com.vmware.vum.client.baselineGroups;

import com.vmware.vum.client.BaselineAttachedStatus;
import com.vmware.vum.client.OperationResult;
import com.vmware.vum.client.baselineGroups.dto.BaselineGroupDetailsModel;
import com.vmware.vum.client.baselineGroups.dto.BaselineGroupModel;
import com.vmware.vum.client.baselineGroups.dto.BaselineGroupRemediationModel;
import com.vmware.vum.client.baselineGroups.dto.CreateAttachBaselineGroupSpec;
import com.vmware.vum.client.baselineGroups.dto.CreateBaselineGroupModel;
import com.vmware.vum.client.baselineGroups.dto.CreateBaselineGroupSpec;
import com.vmware.vum.client.baselines.dto.DetachBaselineSpec;
import com.vmware.vum.client.baselines.dto.DuplicateBaselineSpec;
import com.vmware.vum.client.compliance.dto.AttachedBaselineGroupDetailsModel;
import com.vmware.vum.client.dto.ManagedEntityModel;
import com.vmware.vum.client.exceptions.UpdateManagerException;
import com.vmware.vum.client.firmware.dto.FirmwareUpdateModel;

import java.util.List;

public interface BaselineGroupService {

   List<BaselineGroupModel> getAllBaselineGroups(String updateManagerSoapUrl)
      throws UpdateManagerException;

   /**
    * Takes many group ids at once and returns an array, not a List like getAllBaselineGroups; this
    * signature states no order between the input ids and the result entries.
    */
   BaselineGroupRemediationModel[] getBaselineGroupRemediationModels(
      String updateManagerSoapUrl, int[] baselineGroupIds)
      throws UpdateManagerException;

   /**
    * Returns a BaselineAttachedStatus for the same group id that delete takes, so the check is
    * kept apart from delete's OperationResult.
    */
   BaselineAttachedStatus validateDelete(String updateManagerSoapUrl,
                                         int baselineGroupId) throws UpdateManagerException;

   OperationResult delete(String updateManagerSoapUrl, int baselineGroupId)
      throws UpdateManagerException;

   OperationResult create(String updateManagerSoapUrl,
                          CreateBaselineGroupSpec model)
      throws UpdateManagerException;

   OperationResult createAndAttachBaselineGroup(CreateAttachBaselineGroupSpec model)
      throws UpdateManagerException;

   /**
    * Takes the same CreateBaselineGroupSpec type as create, plus the groupId of the group to
    * change; getDefinitionDetails returns a stored definition as a CreateBaselineGroupModel
    * instead.
    */
   OperationResult update(String updateManagerSoapUrl, int groupId,
                          CreateBaselineGroupSpec baselineGroup) throws UpdateManagerException;

   CreateBaselineGroupModel getDefinitionDetails(String updateManagerSoapUrl,
                                                 int baselineGroupId) throws UpdateManagerException;

   /**
    * Checks a candidate name on its own, with no group id argument, and answers with a plain
    * boolean.
    */
   boolean validateName(String updateManagerSoapUrl, String name)
      throws UpdateManagerException;

   OperationResult duplicate(String updateManagerSoapUrl, int groupId,
                             DuplicateBaselineSpec duplicateData)
      throws UpdateManagerException;

   BaselineGroupDetailsModel getDetails(String updateManagerSoapUrl,
                                        int baselineGroupId) throws UpdateManagerException;

   /**
    * Takes the same arguments as getDetails but returns a different type, an
    * AttachedBaselineGroupDetailsModel from the compliance dto package.
    */
   AttachedBaselineGroupDetailsModel getDetailsForHost(
      String updateManagerSoapUrl, int baselineGroupId) throws UpdateManagerException;

   List<ManagedEntityModel> getAssignedEntities(String updateManagerSoapUrl,
                                                int baselineGroupId) throws UpdateManagerException;

   OperationResult detach(DetachBaselineSpec baseline)
      throws UpdateManagerException;

   List<FirmwareUpdateModel> getFirmwareDetails(String updateManagerSoapUrl,
                                                int baselineGroupId) throws UpdateManagerException;

   /**
    * Takes the same arguments and returns the same list type as getFirmwareDetails, separated only
    * by name.
    */
   List<FirmwareUpdateModel> getFirmwareDetailsForHost(
      String updateManagerSoapUrl, int baselineGroupId) throws UpdateManagerException;

   /**
    * Returns the firmware baseline ids of the given baseline group as a list of boxed Integer
    * values.
    */
   List<Integer> getFirmwareBaselines(String updateManagerSoapUrl,
                                      int baselineGroupId) throws UpdateManagerException;

}
