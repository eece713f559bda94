/*
 * Patch summary with a description, a details link and the baseline assignments for the patch.
 */
package com.vmware.vum.client.patches.dto;

import com.vmware.vum.client.baselines.dto.BaselineAssignmentModel;

import java.util.List;

public class PatchDetailsModel extends PatchModel {

   public String description;
   public String detailsUrl;
   public List<BaselineAssignmentModel> baselines;
}
