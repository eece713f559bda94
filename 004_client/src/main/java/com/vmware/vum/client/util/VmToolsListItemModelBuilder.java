/*
 * Collects the fields of one VM Tools list row through chained setters, each returning this
 * builder, and copies them into a new VmToolsListItemModel in build(). Setters may be called in
 * any order; fields never set keep Java defaults, null or false.
 */
package com.vmware.vum.client.util;

import com.vmware.vim.binding.integrity.BaselineManager;
import com.vmware.vum.client.compliance.dto.VmToolsListItemModel;
import com.vmware.vum.client.compliance.dto.VmToolsStatus;

/**
 * Utility class to build {@link VmToolsListItemModel} from incoming arguments
 */
public class VmToolsListItemModelBuilder {

   private String vmUri;
   private String vmName;
   private String hostName;
   /**
    * Stays null if setVmToolsStatus is never called, unlike the UNKNOWN it stores for a null
    * argument.
    */
   private VmToolsStatus vmToolsStatus;
   private boolean autoUpdateOnReboot;
   private boolean isTemplate;

   public VmToolsListItemModelBuilder setVmUri(String vmUri) {
      this.vmUri = vmUri;
      return this;
   }

   public VmToolsListItemModelBuilder setVmName(String vmName) {
      this.vmName = vmName;
      return this;
   }

   public VmToolsListItemModelBuilder setHostName(String hostName) {
      this.hostName = hostName;
      return this;
   }

   public VmToolsListItemModelBuilder setVmToolsStatus(
         BaselineManager.VmToolsStatus vumVmToolsIntegrity) {
      // Both the argument and its toolsStatus field are checked, so the parser is never handed
      // null; either being null yields UNKNOWN.
      this.vmToolsStatus = vumVmToolsIntegrity != null && vumVmToolsIntegrity.toolsStatus != null ?
         VmUpgradesUtil.parseVumVmToolsStatus(vumVmToolsIntegrity.toolsStatus) :
         VmToolsStatus.UNKNOWN;
      return this;
   }

   public VmToolsListItemModelBuilder setAutoUpdateOnReboot(
         boolean autoUpdateOnReboot) {
      this.autoUpdateOnReboot = autoUpdateOnReboot;
      return this;
   }

   public VmToolsListItemModelBuilder setIsTemplate(boolean isTemplate) {
      this.isTemplate = isTemplate;
      return this;
   }

   /**
    * Each call returns a fresh model, so the builder can be reused and repeated builds get
    * identical values.
    */
   public VmToolsListItemModel build() {
      VmToolsListItemModel result = new VmToolsListItemModel();
      result.vmUri = this.vmUri;
      result.vmName = this.vmName;
      result.hostName = this.hostName;
      result.vmToolsStatus = this.vmToolsStatus;
      result.autoUpdateOnReboot = this.autoUpdateOnReboot;
      result.isTemplate = this.isTemplate;

      return result;
   }
}
