/*
 * Wraps a ResultItem so that equality and hashing depend only on its resourceObject, which lets
 * hash sets and set operations treat two items with the same resourceObject as one element.
 */
package com.vmware.vum.dataservice.impl.merger;

import com.vmware.vise.data.query.ResultItem;

/**
 * Wraps a ResultItem to implement Object.equals to perform equality
 * of ResultItem based on the resourceObject only.
 */
public class ComparableResultItem {

   private final ResultItem resultItem;

   public ComparableResultItem(final ResultItem resultItem) {
      this.resultItem = resultItem;
   }

   public ResultItem getResultItem() {
      return resultItem;
   }

   @Override
   public boolean equals(final Object otherItem) {
      // A wrapper holding no item matches only a null argument; any non-null argument gives false.
      if (this.resultItem == null) {
         if (otherItem == null) {
            return true;
         } else {
            return false;
         }
      }
      if (otherItem == null || !(otherItem instanceof ComparableResultItem)) {
         return false;
      }
      final ResultItem otherResultItem = ((ComparableResultItem) otherItem)
                                                                         .getResultItem();
      // All other fields of the two items are ignored, so items built by separate queries for the
      // same object compare equal.
      return resultItem.resourceObject.equals(otherResultItem.resourceObject);
   }

   @Override
   public int hashCode() {
      // Hash is taken from the same field equals compares, so equal wrappers always land in the
      // same hash bucket.
      return resultItem.resourceObject.hashCode();
   }

}
