package com.vmware.vum.model.upgrade.host;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vise.core.model.data;

import java.util.Calendar;

/**
 * ESXi independent separate Object(Java entity) that should be used(re-used) for packing software
 * packages(could be patches or extensions) related information
 * 
 */
@data
public class SoftwarePackageData extends DataObjectImpl {

   /**
    * sizeInB holds the raw byte count, while sizeFormatted is display text in MB with comma
    * grouping, such as "1,120 MB". Setting one does not update the other. sizeInB is boxed and may
    * be null.
    */
   private static final long serialVersionUID = 1L;
   
   /**
    * Full name of Package
    */
   public String name;
   
   /**
    * Package version
    */
   public String version;
   
   /**
    * Vendor that is responsible and declares/provides this package
    */
   public String vendor;
   
   /**
    * package acceptance level, that can be one of the following values: VMwareCertified,
    * VMwareAccepted, Partner Supported, CommunitySupported.
    */
   public String acceptanceLevel;
   
   /**
    * Timestamp defining package creation date
    */
   public Calendar creationDate;
   
   /**
    * Package size in bytes
    */
   public Long sizeInB;
   
   /**
    * Full formatted size in MB with aligned comas; 
    * Example: **45,015 MB**, **1,120 MB**, **15,125 MB**; 
    */
   public String sizeFormatted;
   
}
