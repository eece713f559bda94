package com.vmware.vum.client.compliance.dto;

import java.util.Date;

/**
 * Compliance of the selected VM with regard to the attached baseline(s).
 */
public abstract class VmComplianceDetailsModel {

   public Date lastScanTime;
   public String vmUri;
   public Integer vmVersion;
   public Integer hostVersion;
   public boolean isTemplate = false;

   /**
    * The class is abstract, so only subclasses such as the hardware and tools models are
    * instantiated.
    */
   public VmComplianceDetailsModel() {
   }
}
