package com.vmware.vum.client.compliance.dto;

import com.vmware.vum.client.VmHardwareStatus;

import javax.annotation.Nullable;

/**
 * Data model for a VM:Hardware compliance list item.
 */
public class VmHardwareListItemModel {

   public String vmUri;
   public String vmName;
   public VmHardwareStatus status = VmHardwareStatus.UNKNOWN;
   /**
    * This is a primitive int, so it reads 0 when unset and has no separate marker for an unknown
    * version.
    */
   public int vmVersion; // in the VM:hardware domain
   @Nullable public String hostName;
   public int hostVersion; // in the ESX:Version domain
   public boolean isTemplate;
}
