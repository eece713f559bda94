/*
 * Combines a previous query's result set with a batch of new result sets under a boolean
 * conjoiner. The new sets are flattened into one set of items. Both sides are wrapped in
 * ComparableResultItem so that intersection, union and difference match items by resourceObject.
 * The surviving items are then unwrapped into a fresh ResultSet whose total count equals its item
 * count. The single shared instance holds no state, so concurrent calls do not interfere.
 */
package com.vmware.vum.dataservice.impl.merger;

import com.vmware.vise.data.query.Conjoiner;
import com.vmware.vise.data.query.ResultItem;
import com.vmware.vise.data.query.ResultSet;
import com.vmware.vise.util.ArrayUtil;
import com.vmware.vise.util.collection.CollectionUtil;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Helper class to merge existing and new set of results by performing boolean
 * conjoiners on 2 sets.
 *
 */
public class ResultsMerger {

   private static ResultsMerger _instance = new ResultsMerger();

   private ResultsMerger() {
   }

   public static ResultsMerger getInstance() {
      return _instance;
   }

   /**
    *
    * Merges the original query results set and new resultsets set based on the
    * given filter conjoiner.
    *
    *
    * @param previousResultSet
    *           - previous query results set
    * @param newResultSets
    *           - new results that may be partial
    * @param conjoiner
    *           - filter conjoiner. AND will perform intersection of both
    *           resultsets. OR will perform union of both sets. EXCEPT will
    *           remove the new results from the previous ones.
    * @return resulting set
    */
   public ResultSet mergeResultSets(final ResultSet previousResultSet,
                                    final ResultSet[] newResultSets,
                                    final Conjoiner conjoiner) {
      // With no new sets, an empty result is returned whatever the previous set or conjoiner, and
      // items is left unassigned.
      if (ArrayUtil.isNullOrEmpty(newResultSets)) {
         final ResultSet rs = new ResultSet();
         rs.totalMatchedObjectCount = 0;
         return rs;
      }
      // Flattening uses ResultItem's own equality, not resourceObject. Items that differ but share
      // a resourceObject both survive this step and are only collapsed once wrapped.
      final Set<ResultItem> newResults = new HashSet<ResultItem>();
      for (final ResultSet resultSet : newResultSets) {
         if (resultSet != null && resultSet.items != null) {
            Collections.addAll(newResults, resultSet.items);
         }
      }
      // With no previous set, the new items are returned as-is for every conjoiner, so AND and
      // EXCEPT behave like OR here.
      if (previousResultSet == null) {
         final ResultSet resultSet = new ResultSet();
         resultSet.items = newResults.toArray(new ResultItem[newResults.size()]);
         resultSet.totalMatchedObjectCount = newResults.size();
         return resultSet;
      }
      // Wrapping into hash sets keeps one item per resourceObject. HashSet.add keeps the first
      // copy it sees, and iteration order is unspecified, so which duplicate survives is not
      // fixed.
      final Collection<ComparableResultItem> previousComparableResults = toComparableResultItemList(previousResultSet);
      final Collection<ComparableResultItem> newComparableResults = toComparableResultItemList(newResults);

      Collection<ComparableResultItem> comparableResults = new HashSet<ComparableResultItem>();

      // Example with previous {A,B} and new {B,C}, matched by resourceObject: AND yields {B}, OR
      // yields {A,B,C}, EXCEPT yields {A}. A null conjoiner throws NullPointerException at this
      // switch.
      switch (conjoiner) {
         case AND:
            comparableResults = CollectionUtil
               .intersection(previousComparableResults, newComparableResults);
            break;
         case OR:
            comparableResults = CollectionUtil
               .union(previousComparableResults, newComparableResults);
            break;
         case EXCEPT:
            comparableResults = CollectionUtil.minus(previousComparableResults,
               newComparableResults);
            break;
         default:
            throw new UnsupportedOperationException(
               "Unsupported conjoiner: " + conjoiner);
      }

      // Unwrapping back into a set removes nothing further, because the wrapped set already holds
      // one item per resourceObject.
      final Collection<ResultItem> results = toResultItemList(comparableResults);

      final ResultSet resultSet = new ResultSet();
      resultSet.items = results.toArray(new ResultItem[results.size()]);
      // The count is recomputed from the merged items; any totalMatchedObjectCount carried by the
      // inputs is discarded.
      resultSet.totalMatchedObjectCount = results.size();
      return resultSet;
   }

   /**
    * A null input yields an empty set rather than null, so the set operations always receive a
    * collection.
    */
   private Collection<ComparableResultItem> toComparableResultItemList(
                                                                       final Set<ResultItem> newResults) {
      final Collection<ComparableResultItem> results = new HashSet<ComparableResultItem>();
      if (newResults != null) {
         for (final ResultItem item : newResults) {
            final ComparableResultItem comparable = new ComparableResultItem(
               item);
            results.add(comparable);
         }
         return results;
      }
      return results;
   }

   /**
    * Same wrapping as the Set overload, reading from a ResultSet. A null set or null items array
    * gives an empty collection.
    */
   private Collection<ComparableResultItem> toComparableResultItemList(
                                                                       final ResultSet resultSet) {
      final Collection<ComparableResultItem> results = new HashSet<ComparableResultItem>();
      if (resultSet != null && resultSet.items != null) {
         for (final ResultItem item : resultSet.items) {
            final ComparableResultItem comparable = new ComparableResultItem(
               item);
            results.add(comparable);
         }
         return results;
      }
      return results;
   }

   private Collection<ResultItem> toResultItemList(
                                                   final Collection<ComparableResultItem> comparableResults) {
      final Collection<ResultItem> results = new HashSet<ResultItem>();
      if (comparableResults != null) {
         for (final ComparableResultItem item : comparableResults) {
            results.add(item.getResultItem());
         }
         return results;
      }
      return results;
   }
}
