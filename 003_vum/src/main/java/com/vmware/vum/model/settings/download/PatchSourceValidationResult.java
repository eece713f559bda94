package com.vmware.vum.model.settings.download;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vise.core.model.data;

/**
 * Result of checking one candidate patch source. invalidErrorMessage is filled only when the URL
 * check fails.
 */
@data
public class PatchSourceValidationResult extends DataObjectImpl{

   /**
    * isValid and isDuplicate are primitive booleans, so an unset result reads as invalid and not a
    * duplicate.
    */
   private static final long serialVersionUID = 1L;

   /**
    * Determines if patch source is valid or no basing on source url validation process.
    */
   public boolean isValid;
   
   /**
    * Result of duplication test for new patch source. True when patch source already exists false otherwise.
    */
   public boolean isDuplicate;
   
   /**
    * In case when validation resolves that source url is wrong, here will be placed localized error message
    */
   public String invalidErrorMessage;
   
   /**
    * Repository type. Can be either 'Online repository', 'Shared repository' or 'Intenet'
    */
   public String type;

   /**
    * Patch Source component. Can be one of the two values; 'Host Patches' or 'VMware Appliances'
    */
   public String component;
   
   /**
    * Repository URL types, can be one of the two values, VC or VUM URL's
    */
   public String[] urlTypes;

}
