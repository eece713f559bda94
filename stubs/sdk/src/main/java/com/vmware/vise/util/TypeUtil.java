// Stand-in for the web client host SDK type, members the project calls only.
package com.vmware.vise.util;

/**
 * Type helpers.
 */
public class TypeUtil {
   public static boolean isOfType(Object object, Class<?> type) {
      return object != null && type.isInstance(object);
   }
}
