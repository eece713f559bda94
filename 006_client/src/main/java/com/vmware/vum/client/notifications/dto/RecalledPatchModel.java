/*
 * A PatchModel with a recall status; the status starts as UNKNOWN and is kept apart from the
 * inherited isRecalled flag.
 */
package com.vmware.vum.client.notifications.dto;

import com.vmware.vum.client.patches.dto.PatchModel;

public class RecalledPatchModel extends PatchModel {
   /** The recall status. */
   public PatchRecallStatus recallStatus = PatchRecallStatus.UNKNOWN;
}
