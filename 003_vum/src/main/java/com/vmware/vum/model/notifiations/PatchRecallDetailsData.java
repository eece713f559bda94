/*
 * Describes a patch recall: the recall text, the recalled patches and the patches that fix them as
 * SoftwareUpdateInfoData arrays, affected baselines as strings and affected hosts as name-value
 * pairs, plus resolution text.
 */
package com.vmware.vum.model.notifiations;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vise.core.model.data;
import com.vmware.vise.data.common.NameValuePair;
import com.vmware.vum.model.patches.SoftwareUpdateInfoData;

@data
public class PatchRecallDetailsData extends DataObjectImpl {
   private static final long serialVersionUID = 1L;
   public String recallContent;
   public SoftwareUpdateInfoData[] recalledPatches;
   public String[] affectedBaselines;
   public NameValuePair[] affectedHosts;
   public SoftwareUpdateInfoData[] fixPatches;
   public String resolutionSummary;
   public String resolutionAlert;
}
