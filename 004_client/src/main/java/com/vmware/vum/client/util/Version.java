package com.vmware.vum.client.util;

import java.util.Arrays;

/**
 * A dotted numeric version such as "6.7.0". Missing trailing parts count as 0, so "6.0" compares
 * equal to "6.0.0".
 */
public final class Version implements Comparable<Version> {

   private final int[] parts;

   /**
    * Throws IllegalArgumentException when the text is not a valid version.
    */
   public Version(String version) {
      if (!isValidVersion(version)) {
         throw new IllegalArgumentException("Invalid version: " + version);
      }
      parts = Arrays.stream(version.trim().split("\\.")).mapToInt(Integer::parseInt).toArray();
   }

   /**
    * True for one or more dot-separated non-negative numbers.
    */
   public static boolean isValidVersion(String version) {
      return version != null && version.trim().matches("\\d{1,9}(\\.\\d{1,9})*");
   }

   private int part(int index) {
      return index < parts.length ? parts[index] : 0;
   }

   @Override
   public int compareTo(Version other) {
      for (int i = 0; i < Math.max(parts.length, other.parts.length); i++) {
         int diff = Integer.compare(part(i), other.part(i));
         if (diff != 0) {
            return diff;
         }
      }
      return 0;
   }

   public boolean isGreaterThanOrEqualTo(Version other) {
      return compareTo(other) >= 0;
   }

   /**
    * True when the major and minor parts are the same.
    */
   public boolean isSameMinorRelease(Version other) {
      return part(0) == other.part(0) && part(1) == other.part(1);
   }
}
