/*
 * Reports which Update Manager privileges are granted on one inventory object.
 * getGrantedPrivileges resolves the object URI to a reference and reads its grantedPrivileges
 * property as a String array. For each recognised privilege id it sets one boolean on a fresh
 * GrantedPrivilegesModel.
 */
package com.vmware.vum.client.api;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.query.ObjectReferenceService;
import com.vmware.vum.client.authorization.PrivilegeService;
import com.vmware.vum.client.dataservice.QueryUtil;
import com.vmware.vum.client.dto.GrantedPrivilegesModel;
import com.vmware.vum.client.util.ObjectReferenceHelper;

/**
 * Privilege Service implementation.
 */
public class PrivilegeServiceImpl implements PrivilegeService {

   /**
    * Name of the object property read through QueryUtil; its value is cast to a String array of
    * privilege ids.
    */
   private static final String GRANTED_PRIVILEGES_PROPERTY = "grantedPrivileges";
   private static final String IMPORT_FILE_PRIVILEGE = "VcIntegrity.FileUpload.com.vmware.vcIntegrity.ImportFile";
   private static final String MANAGE_BASELINES_PRIVILEGE = "VcIntegrity.Baseline.com.vmware.vcIntegrity.ManageBaselines";
   private static final String CONFIGURE_PRIVILEGE = "VcIntegrity.General.com.vmware.vcIntegrity.Configure";
   private static final String SCAN_PRIVILEGE = "VcIntegrity.Updates.com.vmware.vcIntegrity.Scan";
   private static final String REMEDIATE_PRIVILEGE = "VcIntegrity.Updates.com.vmware.vcIntegrity.Remediate";
   private static final String ASSIGN_BASELINE_PRIVILEGE = "VcIntegrity.Baseline.com.vmware.vcIntegrity.AssignBaselines";
   private static final String STAGE_PRIVILEGE = "VcIntegrity.Updates.com.vmware.vcIntegrity.Stage";

   /**
    * Built in the constructor, and used only to turn the object URI into a ManagedObjectReference.
    */
   private final ObjectReferenceHelper objectReferenceHelper;

   /**
    * Create instance of privilege service implementation.
    * @param objectReferenceService
    */
   public PrivilegeServiceImpl(final ObjectReferenceService objectReferenceService) {
      this.objectReferenceHelper = new ObjectReferenceHelper(objectReferenceService);
   }

   @Override
   public GrantedPrivilegesModel getGrantedPrivileges(final String objectUri) {
      GrantedPrivilegesModel result = new GrantedPrivilegesModel();
      final ManagedObjectReference objectRef = objectReferenceHelper.getReference(objectUri);
      final String[] privilegesArray = (String[]) QueryUtil.getProperty(objectRef, GRANTED_PRIVILEGES_PROPERTY, null);
      // With no property value, the model is returned with its flags as the constructor left them.
      if (privilegesArray == null) {
         return  result;
      }
      // Each id sets at most one flag. Ids not listed in the constants above are ignored, and a
      // repeated id just sets the same flag again.
      for (final String privilege : privilegesArray) {
         if (IMPORT_FILE_PRIVILEGE.equals(privilege)) {
            result.isImportPrivilegeGranted = true;
         }
         else if (MANAGE_BASELINES_PRIVILEGE.equals(privilege)) {
            result.isManageBaselinesPrivilegeGranted = true;
         }
         else if (CONFIGURE_PRIVILEGE.equals(privilege)) {
            result.isConfigurePrivilegeGranted = true;
         }
         else if (SCAN_PRIVILEGE.equals(privilege)) {
            result.isScanPrivilegeGranted = true;
         }
         else if (REMEDIATE_PRIVILEGE.equals(privilege)) {
            result.isRemediatePrivilegeGranted = true;
         }
         else if (ASSIGN_BASELINE_PRIVILEGE.equals(privilege)) {
            result.isAssignBaselinePrivilegeGranted = true;
         }
         else if (STAGE_PRIVILEGE.equals(privilege)) {
            result.isStagePrivilegeGranted = true;
         }
      }
      return result;
   }
}
