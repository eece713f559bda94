// Stand-in for the inventory/integrity server SDK type, members the project calls only.
package com.vmware.vim.binding.vmodl;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks a data object class.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface data {
}
