/*
 * Collects a VM's URI, name, hardware version, host name, host version and template flag through
 * chained setters, then builds a VmHardwareListItemModel. build copies every collected value and
 * derives the status from the VM and host versions through VmUpgradesUtil.
 */
package com.vmware.vum.client.util;

import com.vmware.vum.client.compliance.dto.VmHardwareListItemModel;

/**
 * Builder for VmHardwareListItemModel instances.
 */
public class VmHardwareListItemModelBuilder {

   private String vmUri;
   private String vmName;
   /**
    * Versions are plain ints. An unset version stays 0 and is passed as 0 into the status
    * calculation.
    */
   private int vmVersion;
   private String hostName;
   private int hostVersion;
   private boolean isTemplate;

   public VmHardwareListItemModelBuilder setVmUri(String vmUri) {
      this.vmUri = vmUri;
      return this;
   }

   public VmHardwareListItemModelBuilder setVmName(String vmName) {
      this.vmName = vmName;
      return this;
   }

   public VmHardwareListItemModelBuilder setHostName(String hostName) {
      this.hostName = hostName;
      return this;
   }

   public VmHardwareListItemModelBuilder setVmVersion(int vmVersion) {
      this.vmVersion = vmVersion;
      return this;
   }

   public VmHardwareListItemModelBuilder setHostVersion(int hostVersion) {
      this.hostVersion = hostVersion;
      return this;
   }

   public VmHardwareListItemModelBuilder setIsTemplate(boolean isTemplate) {
      this.isTemplate = isTemplate;
      return this;
   }

   public VmHardwareListItemModel build() {
      VmHardwareListItemModel result = new VmHardwareListItemModel();

      result.vmUri = vmUri;
      result.vmName = vmName;
      result.hostName = hostName;
      result.vmVersion = vmVersion;
      result.hostVersion = hostVersion;
      result.isTemplate = isTemplate;

      // The status is computed at build time from the values held then, so changing a version
      // after build does not alter a model already returned.
      result.status = VmUpgradesUtil.getVmHardwareStatus(vmVersion, hostVersion);

      return result;
   }
}
