package com.vmware.vum.model.settings.download;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vise.core.model.data;

/**
 * Class containing data structure for objects that hold information related to a patch source
 */
@data
public class PatchSourceData extends DataObjectImpl{

   /**
    * type, component and connectivityStatus are plain strings rather than enums, so nothing here
    * limits them to the listed values. isEnabled and isSystemDefined are boxed and may be null.
    */
   private static final long serialVersionUID = 1L;

   /**
    * Description of the patch source
    */
   public String description;

   /**
    * Date source url
    */
   public String url;

   /**
    * A boolean flag for representing whether source is enabled/started or is not enabled/disabled
    */
   public Boolean isEnabled;

   /**
    * Repository type. Can be either 'Online repository', 'Shared repository' or 'Intenet'
    */
   public String type;

   /**
    * Patch Source component. Can be one of the two values; 'Host Patches' or 'VMware Appliances'
    */
   public String component;
   
   /**
    * Connectivity status of the patch source
    */
   public String connectivityStatus;
   
   /**
    * Determines if Patch Source was defined using UI wizard or system itself provided this repository
    */
   public Boolean isSystemDefined;
   
   /**
    * Repository URL types, can be one of the two values, VC or VUM URL's
    */
   public String[] urlTypes;
}
