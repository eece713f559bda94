// Stand-in for the web client host SDK type, members the project calls only.
package com.vmware.vise.util;

/**
 * Object helpers.
 */
public class ObjectUtil {
   public static String prettyPrint(Object object) {
      return String.valueOf(object);
   }
}
