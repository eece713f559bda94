// Stand-in for the web client host SDK type, members the project calls only.
package com.vmware.vise.util;

/**
 * Formatting helpers.
 */
public class FormatUtil {
   /**
    * Formats a storage size given in units of unitInBytes bytes as whole megabytes with grouping,
    * e.g. "1,120 MB".
    */
   public static String getStorageFormatted(long size, long unitInBytes, int precision) {
      return String.format("%,d MB", size * unitInBytes / (1024L * 1024L));
   }
}
