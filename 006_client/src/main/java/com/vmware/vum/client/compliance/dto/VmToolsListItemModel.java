package com.vmware.vum.client.compliance.dto;

import javax.annotation.Nullable;

/**
 * Data model for a VM:Tools compliance list item.
 */
public class VmToolsListItemModel {

   public String vmUri;
   public String vmName;
   /**
    * Defaults to UP_TO_DATE, not UNKNOWN, so an unset item reads as current.
    */
   public VmToolsStatus vmToolsStatus = VmToolsStatus.UP_TO_DATE;
   @Nullable public String hostName;
   public boolean autoUpdateOnReboot;
   public boolean isTemplate;
}
