/*
 * Holds what getNotificationDetails returns: fix patches, affected baselines and hosts, and
 * recalled patches, each of which also carries a recall status.
 */
package com.vmware.vum.client.notifications.dto;

import com.vmware.vum.client.baselines.dto.BaselineModel;
import com.vmware.vum.client.patches.dto.PatchModel;

import java.util.List;

public class NotificationDetailsModel {

   public List<PatchModel> fixPatches;
   public List<BaselineModel> affectedBaselines;
   public List<NotificationHostModel> affectedHosts;
   public List<RecalledPatchModel> recalledPatches;
}
