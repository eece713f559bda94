// Stand-in for the web client host SDK type, members the project calls only.
package com.vmware.vise.util;

/**
 * A dotted version number, e.g. "6.6.2".
 */
public class Version implements Comparable<Version> {
   private final int[] parts;

   public Version(String version) {
      String[] items = version.trim().split("\\.");
      parts = new int[items.length];
      for (int i = 0; i < items.length; i++) {
         parts[i] = Integer.parseInt(items[i].trim());
      }
   }

   @Override
   public int compareTo(Version other) {
      for (int i = 0; i < Math.max(parts.length, other.parts.length); i++) {
         int a = i < parts.length ? parts[i] : 0;
         int b = i < other.parts.length ? other.parts[i] : 0;
         if (a != b) {
            return a < b ? -1 : 1;
         }
      }
      return 0;
   }
}
