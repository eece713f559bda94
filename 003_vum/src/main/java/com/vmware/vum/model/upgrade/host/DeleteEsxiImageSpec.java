/*
 * Defines a data object with no fields of its own, so this spec carries no arguments.
 */
package com.vmware.vum.model.upgrade.host;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vise.core.model.data;

@data
public class DeleteEsxiImageSpec extends DataObjectImpl {

   /**
    * Fixed serialization version for the unchanged, empty serialized form.
    */
   private static final long serialVersionUID = 1L;

}
