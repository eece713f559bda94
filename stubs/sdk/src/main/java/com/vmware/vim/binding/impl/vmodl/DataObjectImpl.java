// Stand-in for the inventory/integrity server SDK type, members the project calls only.
package com.vmware.vim.binding.impl.vmodl;

import java.io.Serializable;

/**
 * Base of serializable data objects.
 */
public class DataObjectImpl implements Serializable {
   private static final long serialVersionUID = 1L;
}
