/*
 * Holds one public boolean flag per privilege, which callers set directly after construction and
 * read as-is.
 */
package com.vmware.vum.client.dto;

public class GrantedPrivilegesModel {

   public boolean isImportPrivilegeGranted;

   public boolean isManageBaselinesPrivilegeGranted;

   public boolean isConfigurePrivilegeGranted;

   public boolean isScanPrivilegeGranted;

   public boolean isRemediatePrivilegeGranted;

   public boolean isAssignBaselinePrivilegeGranted;

   public boolean isStagePrivilegeGranted;

   public boolean isHostEditClusterPrivilegeGranted;

   /**
    * Every flag starts false, so a privilege counts as granted only after a caller sets it to
    * true.
    */
   public GrantedPrivilegesModel() {
      this.isImportPrivilegeGranted = false;
      this.isManageBaselinesPrivilegeGranted = false;
      this.isConfigurePrivilegeGranted = false;
      this.isScanPrivilegeGranted = false;
      this.isRemediatePrivilegeGranted = false;
      this.isAssignBaselinePrivilegeGranted = false;
      this.isStagePrivilegeGranted = false;
      this.isHostEditClusterPrivilegeGranted = false;
   }

}
