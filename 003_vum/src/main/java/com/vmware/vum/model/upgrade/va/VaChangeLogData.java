/*
 * Holds one change log entry of a VA upgrade as plain string fields; VaUpgradeData keeps these in
 * its changeLog array.
 */
package com.vmware.vum.model.upgrade.va;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vise.core.model.data;

@data
public class VaChangeLogData extends DataObjectImpl {
   private static final long serialVersionUID = 1L;

   public String name;
   public String category;
   public String severity;
   public String referenceId;
   public String referenceType;
   public String referenceUrl;
   public String introducedVersion;
}
