/*
 * Defines a data object with no fields, so this spec carries nothing beyond what DataObjectImpl
 * supplies.
 */
package com.vmware.vum.model.settings.download;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vmodl.data;

@data
public class DownloadPatchesSpec extends DataObjectImpl {

   /**
    * Fixed serialization version, matching the class's empty serialized form.
    */
   private static final long serialVersionUID = 1L;
}
