package com.vmware.vum.model.patches;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vise.core.model.data;

/**
 * This class contains additional information about a software update
 */
@data
public class SoftwareUpdateInfoAdditionalData extends DataObjectImpl {
   private static final long serialVersionUID = 1L;
   /**
    * These strings stay null unless assigned, and detailsUrl is plain text, not a java.net.URI.
    */
   public String detailsUrl;
   public String cveId;
   public String bugtraqId;
   public String description;
}
