// Stand-in for the web client host SDK type, members the project calls only.
package com.vmware.vise.util.collection;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Collection helpers.
 */
public class CollectionUtil {
   public static boolean isNullOrEmpty(Collection<?> items) {
      return items == null || items.isEmpty();
   }

   public static <T> Set<T> intersection(Collection<T> a, Collection<T> b) {
      Set<T> result = new LinkedHashSet<T>(a);
      result.retainAll(b);
      return result;
   }

   public static <T> Set<T> union(Collection<T> a, Collection<T> b) {
      Set<T> result = new LinkedHashSet<T>(a);
      result.addAll(b);
      return result;
   }

   public static <T> Set<T> minus(Collection<T> a, Collection<T> b) {
      Set<T> result = new LinkedHashSet<T>(a);
      result.removeAll(b);
      return result;
   }
}
