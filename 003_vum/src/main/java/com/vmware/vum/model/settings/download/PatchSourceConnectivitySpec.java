package com.vmware.vum.model.settings.download;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vmodl.data;

/**
 * Carries only the list of URLs to be checked for reachability.
 */
@data
public class PatchSourceConnectivitySpec extends DataObjectImpl{

   private static final long serialVersionUID = 1L;

   /**
    * Array of source url's that should be validated if reachable/accessable.
    */
   public String[] sourceUrls;
}
