/*
 * Update status of one entity for display: its name, an icon id, the status value from the
 * compliance binding and a text label for it.
 */
package com.vmware.vum.model.patches;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.integrity.ComplianceStatusManager;
import com.vmware.vise.core.model.data;

@data
public class EntityUpdateStatus extends DataObjectImpl {
   private static final long serialVersionUID = 1L;
   public String entityName;
   public String primaryIconId;
   public ComplianceStatusManager.UpdateStatus updateStatus;
   public String updateStatusLabel;
}
