// Stand-in for the web client host SDK type, members the project calls only.
package com.vmware.vise.util;

/**
 * String helpers.
 */
public class StringUtil {
   public static final String[] EMPTY_STRING_ARR = new String[0];

   public static boolean isNullOrEmpty(String value) {
      return value == null || value.isEmpty();
   }
}
