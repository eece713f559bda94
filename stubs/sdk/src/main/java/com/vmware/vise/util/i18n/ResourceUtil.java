// Stand-in for the web client host SDK type, members the project calls only.
package com.vmware.vise.util.i18n;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Reads localized strings from resource bundles.
 */
public class ResourceUtil {
   public static String getString(String bundle, String key, ClassLoader loader) {
      return getString(bundle, key, null, loader);
   }

   /**
    * The text of key in the properties bundle named bundle, formatted with params; null when there
    * is no such key.
    */
   public static String getString(String bundle, String key, Object[] params, ClassLoader loader) {
      if (key == null) {
         return null;
      }
      try {
         String text = ResourceBundle.getBundle(bundle, Locale.getDefault(), loader).getString(key);
         return params == null || params.length == 0 ? text : MessageFormat.format(text, params);
      } catch (MissingResourceException e) {
         return null;
      }
   }
}
