// Stand-in for the web client host SDK type, members the project calls only.
package com.vmware.vise.util;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Array helpers.
 */
public class ArrayUtil {
   public static boolean isNullOrEmpty(Object[] array) {
      return array == null || array.length == 0;
   }

   public static boolean isNullOrEmpty(Collection<?> items) {
      return items == null || items.isEmpty();
   }

   @SuppressWarnings("unchecked")
   public static <T> T[] toArray(Collection<? extends T> items, Class<T> type) {
      if (items == null) {
         return null;
      }
      return items.toArray((T[]) Array.newInstance(type, items.size()));
   }

   @SuppressWarnings("unchecked")
   public static <T> T[] toSafe(T[] array, Class<T> type) {
      return array != null ? array : (T[]) Array.newInstance(type, 0);
   }

   public static <T> Set<T> toSet(T[] array) {
      Set<T> result = new LinkedHashSet<T>();
      if (array != null) {
         result.addAll(Arrays.asList(array));
      }
      return result;
   }

   public static boolean contains(Object item, Object[] array) {
      return array != null && Arrays.asList(array).contains(item);
   }
}
