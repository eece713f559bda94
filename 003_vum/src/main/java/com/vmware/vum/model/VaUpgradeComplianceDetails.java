/*
 * Plain holder for VA upgrade compliance entries, a count of applicable upgrades and per-status
 * counts stored as name/value pairs.
 */
package com.vmware.vum.model;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vise.core.model.data;
import com.vmware.vise.data.common.NameValuePair;

@data
public class VaUpgradeComplianceDetails extends DataObjectImpl {
   private static final long serialVersionUID = 1L;
   public VaUpgradeComplianceData[] upgrades;
   public int applicableUpgradesCount;
   public NameValuePair[] upgradeCountByComplianceStatus;
}
