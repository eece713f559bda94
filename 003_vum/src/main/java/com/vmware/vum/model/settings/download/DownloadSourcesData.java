package com.vmware.vum.model.settings.download;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vise.core.model.data;

/**
 * Class representing data set that is used to populate/set information related to 'Patch download
 * sources' settings context section on Vum settings page.
 */
@data
public class DownloadSourcesData extends DataObjectImpl {

   /**
    * intranetSourceUrl applies only when useIntranetSource is set. That flag is boxed, so null
    * must be handled apart from false.
    */
   private static final long serialVersionUID = 1L;

   /**
    * Determines type of download.
    */
   public String downloadMethodLabel;

   /**
    * Array of patch downloads sources that will be used for downloading patches.
    */
   public PatchSourceData[] patchSources;

   /**
    * Boolean flag for setting if intranet source should be used or no.
    */
   public Boolean useIntranetSource;

   /**
    * Source URL. Applicable when useIntranetSource is set
    */
   public String intranetSourceUrl;
}
