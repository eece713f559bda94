package com.vmware.vum.client.images.dto;

import java.util.Date;

/**
 * Holds information about a single software package.
 */
public class SoftwarePackageModel {
   /** Name of the software package. */
   public String name;
   /** Vendor of the software package. */
   public String vendor;
   /** Version of the software package. */
   public String version;
   /** Software package acceptance level. */
   public String acceptanceLevel;
   /** Software package creation date. */
   public Date creationDate;
   /** Software package size in bytes.*/
   public Integer size;
}
