package com.vmware.vum.util;

import com.vmware.vim.binding.vmodl.LocalizableMessage;
import com.vmware.vise.util.i18n.ResourceUtil;
import com.vmware.vise.vim.commons.i18n.LocalizationUtil;

/**
 * Contains utility methods for the VUM plugin
 */
public class VumUtil {
   
   /**
    * VUM service name used with the {@link ResourceUtil#getString(String, String, Object[], ClassLoader)}
    * method for retrieving localized message from webclient .properties files 
    */
   public static String VUM_SERVICE_STRINGS = "updatemanager";
   
   /**
    * Returns the localized text of the referenced localizable message
    * 
    * @param localizableMessage the message whose text is to be obtained
    * @return String containing the message text in the current locale
    */
   public static String getLocalizedMessage(LocalizableMessage localizableMessage) {
      
      // The lookup uses the message's key and arguments from the current locale's resources.
      String message = LocalizationUtil.getLocalizedMessage(
         localizableMessage.getKey(), localizableMessage.getArg());
      
      // A result equal to the key is taken to mean the lookup found no text. In that case the
      // message's own default text is returned instead.
      if (message.equals(localizableMessage.getKey())) {
         
         // the localized text could not be found, so fall back to the
         // default message held by the LocalizableMessage
         message = localizableMessage.getMessage();
      }
      
      return message;      
   }
   
   /**
    * Gets string based on the specified key for the running locale, 
    * and replaces each parameter to message via the index of it
    * 
    * For example:
    * <br><b>updatemanager.test = {0} deletedVmCount {1}</b>
    * 
    * <p>
    * After using the following method:<br>
    * <code>VumUtil.getLocalizedString(ALARM_UPDATE_ATTEMPT_FINISHED_FOR_VMS, entityName, vcSummary);</code>
    * <p>
    * <b>First Parameter:</b> Resource ID.<br>
    * <b>Second Parameter:</b> Array of String arguments to replace the
    * message parameters; the argIndex in MessageFormat is the index of the
    * array element.<br>
    * 
    * This utility method is used to avoid the duplication of code for every
    * call to ResourceUtil.getString.
    * 
    * @param key
    *        The key to get the string
    * @param params
    *        The array of string to replace for the Param in the string
    * @return ResourceUtil.getString(VUM_SERVICE_STRINGS, key, params)
    *         The string for the running locale and string parameters replaced
    */
   public static String getLocalizedString(String key, String... params) {
      // The strings are loaded through VumUtil's class loader, so only updatemanager resources
      // visible to that loader are found. Each parameter replaces the placeholder that has the
      // same index.
      return ResourceUtil.getString(VUM_SERVICE_STRINGS, key, params,
         VumUtil.class.getClassLoader());
   }
   
   /**
    * Gets the localized message for the given exception class, replacing
    * each parameter via the index of it in the specified localization text;
    * the lookup is for the key
    * <pre>
    * &lt;exception simple class name&gt;.message
    * </pre>
    * in the VUM_SERVICE_STRINGS resources that are on the classpath;
    * if found the replacement parameters are inserted in the value.
    * 
    * @param clazz
    *        The exception class.
    * @param params
    *        The array of string to replace for the Parameter in the string.
    * @return the localized message for the specified exception.
    */
   public static String getLocalizedMessage(
         Class<? extends Exception> clazz, String... params) {
      // Only the simple class name is used, so an exception class FooException looks up
      // "FooException.message". Exception classes in different packages that share a simple name
      // therefore resolve to the same text.
      String localizationKey = clazz.getSimpleName() + ".message";
      return VumUtil.getLocalizedString(localizationKey, params);
   }
}
