// Stand-in for the web client host SDK type, members the project calls only.
package com.vmware.vise.vim.commons.i18n;

import com.vmware.vim.binding.vmodl.KeyAnyValue;

/**
 * Localizes server messages.
 */
public class LocalizationUtil {
   /**
    * The localized text of a message key; the key itself when there is none.
    */
   public static String getLocalizedMessage(String key, KeyAnyValue[] args) {
      return key;
   }
}
