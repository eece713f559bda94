package com.vmware.vum.model.settings.vm;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vise.core.model.data;

/**
 * Class representing data set containing information that is represented in 'VM / vApp
 * remediation rollback' context section in vum settings section
 */
@data
public class VmRemediationRollbackData extends DataObjectImpl {

   /**
    * hoursToKeepSnaphots counts hours, so 72 means three days. It is read together with
    * doNotDeleteSnapshots. Like the other values here, it is boxed and may be null.
    */
   private static final long serialVersionUID = 1L;

   /**
    * Determines if snapshot for Guest machine creation during remediaiton should be allowed or no.
    * 
    * This setting can be used as rollback for Virtual machines that are in rebootRequired state.
    */
   public Boolean isCreateSnapshotsEnabled;

   /**
    * Determines amount of hours while snapshots are stored.
    */
   public Integer hoursToKeepSnaphots;

   /**
    * Determines if snapshots should be deleted or no after specified amount of hours (in
    * hoursToKeepSnaphots property)
    */
   public Boolean doNotDeleteSnapshots;

   /**
    * Label describing the 'isCreateSnapshotsEnabled' setting.
    */
   public String isCreateSnapshotsEnabledLabel;

   /**
    * Label describing the snapshots policy.
    */
   public String snapshotsPolicyLabel;

}
