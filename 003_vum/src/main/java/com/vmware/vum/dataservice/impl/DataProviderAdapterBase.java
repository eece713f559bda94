/*
 * Answers data-service requests by walking each query's constraint tree and dispatching each
 * recognised node to a protected processQuery overload chosen by constraint type. The base
 * overloads return empty result sets, except the composite one, which recurses into child
 * constraints and folds their results together with ResultsMerger under the node's conjoiner.
 * Before dispatch, the whole tree is walked once to collect property names per target type into a
 * ProcessingCache, which is then handed to every processQuery call for that query. Static helpers
 * filter items by a property comparison, group property values into items by URI and extract
 * resource objects.
 */
package com.vmware.vum.dataservice.impl;

import com.vmware.vise.data.Constraint;
import com.vmware.vise.data.query.Comparator;
import com.vmware.vise.data.query.CompositeConstraint;
import com.vmware.vise.data.query.Conjoiner;
import com.vmware.vise.data.query.DataProviderAdapter;
import com.vmware.vise.data.query.ObjectIdentityConstraint;
import com.vmware.vise.data.query.PropertyConstraint;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.QuerySpec;
import com.vmware.vise.data.query.RelationalConstraint;
import com.vmware.vise.data.query.RequestSpec;
import com.vmware.vise.data.query.Response;
import com.vmware.vise.data.query.ResultItem;
import com.vmware.vise.data.query.ResultSet;
import com.vmware.vise.data.query.util.ResultUtil;
import com.vmware.vise.util.ArrayUtil;
import com.vmware.vum.dataservice.impl.merger.ResultsMerger;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * DataProviderAdapterBase does basic query spec verification and simple result properties filtering for data
 * adapters. Derived data adapters should implement query processing methods as needed for optimum results,
 * but in simplest case it is enough to handle filtering of result properties.
 *
 * affects: filterResults method is used internally, processQuery overloads may be overridden in derived
 * classes to satisfy query functional logic.
 *
 * returns: results of query activities based on overridden methods
 */
public abstract class DataProviderAdapterBase implements DataProviderAdapter {

   /**
    * Static so the static helper valuesMatch can log through it as well.
    */
   private static final Log _logger =
      LogFactory.getLog(DataProviderAdapterBase.class);

   @Override
   public Response getData(RequestSpec requestSpec) throws Exception {
      // A null request or a null querySpec array is rejected outright, before any query runs.
      if (requestSpec == null) {
         throw new IllegalArgumentException("requestSpec is null");
      }

      if (requestSpec.querySpec == null) {
         throw new IllegalArgumentException("requestSpec.querySpec is null");
      }

      QuerySpec[] queries = requestSpec.querySpec;
      // Sized and indexed like the query array, so resultSets[i] always answers queries[i].
      ResultSet[] resultSets = new ResultSet[queries.length];

      for (int i = 0; i < queries.length; i++) {
         QuerySpec query = queries[i];
         // Checked only when assertions are enabled with -ea.
         assert query != null;

         try {
            //process overall constraint
            resultSets[i] = this.getResult(query.resourceSpec.constraint, query);
         } catch (RuntimeException rtEx) {
            _logger.error("Unchecked exception processing query " + query.name, rtEx);
            // Unchecked failures are logged and then rethrown, which aborts the whole request so
            // no Response is built.
            throw rtEx;
         } catch (Exception ex) {
            _logger.error("Checked exception processing query " + query.name, ex);
            // Checked failures become an error result set for this query only, and the loop goes
            // on with the remaining queries.
            resultSets[i] = ResultUtil.newErrorResultSet(ex);
         } finally {
            // attach query name to the result set
            if (resultSets[i] != null) {
               // Also runs after a checked failure, so error result sets carry the query name as
               // well; the null check covers the rethrown case where nothing was stored.
               resultSets[i].queryName = query.name;
            }
         }
      }

      Response response = new Response();
      response.resultSet = resultSets;

      return response;
   }

   /**
    * A null constraint is logged and yields an empty set rather than an exception.
    */
   private ResultSet getResult(Constraint constraint, QuerySpec parentQuery) throws Exception {
      if (constraint == null) {
         _logger.error("Resource spec for query " + parentQuery.name
            + " is unconstrained (null)" );
         return ResultUtil.newEmptyResultSet();
      }

      //here is the place to apply universal constraint preprocessing

      // process constraint types via computational cache for optimality,
      // if you need to add more smartness -- write a separate routine for
      // constraint preprocessing (which will handle the same involution
      // with divergence pattern)
      final ProcessingCache processingCache = getProcessingCache(constraint);
      // The cache is built from the full tree before dispatch, so an override at any depth sees
      // the properties named anywhere in this query's constraint, not just in its own subtree.
      ResultSet resultSet = this.getConstraintResult(constraint, parentQuery, processingCache);

      // if processing yielded no results ensure empty set
      if ( resultSet == null || ArrayUtil.isNullOrEmpty(resultSet.items) ) {
         // Normalises a null result, including the null an AND composite returns on early exit, to
         // a fresh empty set so getData never stores null for a query.
         return ResultUtil.newEmptyResultSet();
      }
      else {
         return resultSet;
      }
   }

   /**
    * Subtypes are tested before the plain Constraint case; for example a PropertyConstraint goes
    * to the PropertyConstraint overload and never reaches the exact-class test.
    */
   private ResultSet getConstraintResult(Constraint constraint, QuerySpec parentQuery,
                                         ProcessingCache processingCache) throws Exception
   {
      if(constraint instanceof CompositeConstraint) {
         return processQuery((CompositeConstraint) constraint, parentQuery, processingCache);
      }
      else if(constraint instanceof RelationalConstraint) {
         return processQuery((RelationalConstraint) constraint, parentQuery, processingCache);
      }
      else if(constraint instanceof PropertyConstraint) {
         return processQuery((PropertyConstraint) constraint, parentQuery, processingCache);
      }
      else if(constraint instanceof ObjectIdentityConstraint) {
         return processQuery((ObjectIdentityConstraint) constraint, parentQuery, processingCache);
      }
      // Important: This(Type constraint) should be the last constraint.
      else if(constraint.getClass().equals(Constraint.class)) {
         // Uses an exact class comparison because every constraint is an instance of Constraint,
         // so an instanceof test would swallow unrecognised subclasses.
         return processQuery(constraint, parentQuery, processingCache);
      }

      // Unrecognised subclasses are logged as a warning and treated as matching nothing, not as
      // errors.
      _logger.warn("Unknown constraint type " + constraint.getClass().getName() + " is not handled");
      return ResultUtil.newEmptyResultSet();
   }

   /**
    * Processes a plain type constraint; the base implementation yields an empty result set.
    */
   protected ResultSet processQuery(Constraint constraint, QuerySpec parentSpec,
                                    ProcessingCache processingCache) throws Exception
   {
      assert constraint != null && parentSpec != null;
      // Subclasses override this to return the objects of the requested type.
      return ResultUtil.newEmptyResultSet();
   }

   /**
    * Processes a CompositeConstraint.
    */
   protected ResultSet processQuery(CompositeConstraint constraint, QuerySpec parentSpec,
                                    ProcessingCache processingCache) throws Exception
   {
      assert constraint != null && parentSpec != null;

      // Starts as null and is folded with each child's result, in the order the nested constraints
      // are listed, using this composite's conjoiner.
      ResultSet resultSet = null;
      for (Constraint c : constraint.nestedConstraints) {
         // Recursion goes back through the dispatcher with the same cache, so nested composites of
         // any depth are handled.
         ResultSet temp = getConstraintResult(c, parentSpec, processingCache);
         resultSet = ResultsMerger.getInstance().mergeResultSets(resultSet,
            new ResultSet[] { temp }, constraint.conjoiner);

         // Under AND, once the running result has no items, the remaining children are not
         // evaluated; the null returned here is turned into an empty set by getResult.
         if (Conjoiner.AND.equals(constraint.conjoiner) && ArrayUtil.isNullOrEmpty(resultSet.items)) {
            //early termination if non overlapping instances arise
            return null;
         }
      }
      // An empty nestedConstraints array leaves this null, which getResult also normalises.
      return resultSet;
   }

   /**
    * Processes an ObjectIdentityConstraint.
    */
   protected ResultSet processQuery(ObjectIdentityConstraint constraint, QuerySpec parentSpec,
                                    ProcessingCache processingCache) throws Exception {
      assert constraint != null && parentSpec != null;
      // Subclasses override this to resolve specific object references.
      return ResultUtil.newEmptyResultSet();
   }

   /**
    * Processes a PropertyConstraint.
    */
   protected ResultSet processQuery(PropertyConstraint constraint, QuerySpec parentSpec,
                                    ProcessingCache processingCache) throws Exception {
      assert constraint != null && parentSpec != null;

      // Subclasses override this to return the objects whose property satisfies the comparison,
      // and may use filterResults for that.
      return ResultUtil.newEmptyResultSet();
   }

   /**
    * Handles relational constraints.
    *
    * @return an empty result set
    */
   protected ResultSet processQuery(RelationalConstraint constraint, QuerySpec parentSpec,
                                    ProcessingCache processingCache) throws Exception
   {
      assert constraint != null && parentSpec != null;

      // Subclasses override this to follow relations between objects.
      return ResultUtil.newEmptyResultSet();
   }

   private static ProcessingCache getProcessingCache( final Constraint constraint )
   {
      // A fresh cache per getResult call, so nothing collected for one query leaks into the next.
      final ProcessingCache processingCache = new ProcessingCache();
      preprocessConstaint( constraint, processingCache );

      return processingCache;
   }

   /**
    * Only property constraints add to the cache; relational and identity constraints are
    * deliberately skipped, and toSafe lets a composite with a null nested array contribute
    * nothing.
    */
   private static void preprocessConstaint( final Constraint constraint, final ProcessingCache processingCache )
   {
      if (constraint instanceof CompositeConstraint)
      {
         CompositeConstraint cc = (CompositeConstraint)constraint;

         for (Constraint c : ArrayUtil.toSafe(cc.nestedConstraints, Constraint.class))
         {
            preprocessConstaint(c, processingCache);
         }
      }
      else if( constraint instanceof RelationalConstraint )
      {
      }
      else if( constraint instanceof PropertyConstraint )
      {
         PropertyConstraint pc = (PropertyConstraint)constraint;

         // The returned set is live and created on first access, so adding to it writes into the
         // cache. For example, constraints (T,"name"), (T,"name") and (T,"primaryIconId") leave T
         // mapped to {"name"}, and a type seen only with "primaryIconId" still gets an empty set.
         Set<String> cachedProperties = processingCache.getPropertiesPerType( pc.targetType );
         if ( ! cachedProperties.contains( pc.propertyName ) &&
                 // filter UI properties which are not handled at this level by data service
              !pc.propertyName.equals( "primaryIconId" ) )
         {
            cachedProperties.add( pc.propertyName );
         }
      }
      else if( constraint instanceof ObjectIdentityConstraint ){
      }
   }

   /**
    * The constraint's comparable value is lowercased once here because valuesMatch lowercases only
    * the item's value. A null or empty result gives an empty set, and the returned HashSet keeps
    * no item order.
    */
   protected static Set<ResultItem> filterResults(ResultSet result, PropertyConstraint pc) {
      Set<ResultItem> filteredResultItems = new HashSet<ResultItem>();
      String comparableValue =  (pc.comparableValue != null ) ? pc.comparableValue.toString().toLowerCase() : null;
      if ( result != null && ! ArrayUtil.isNullOrEmpty(result.items) ) {
         for(ResultItem ri : result.items) {
            PropertyValue[] props = ri.properties;
            if ( ! ArrayUtil.isNullOrEmpty(props) ) {
               for(PropertyValue pv : props ) {
                  if ( pv.propertyName.equals(pc.propertyName) ) {
                     //process comparator
                     if ( valuesMatch(pv.value, pc.comparator, comparableValue) ) {
                        filteredResultItems.add(ri);
                        // Stops at the first matching property, so an item is added once per call
                        // even when several of its values would match.
                        break;
                     }
                  }
               }
            }
         }
      }
      return filteredResultItems;
   }

   /**
    * Groups values by the string form of their URI and drops any value whose resource object is
    * not a URI. For example (u1,a),(u2,b),(u1,c) gives two items, u1 with [a,c] and u2 with [b],
    * in HashMap order rather than input order.
    */
   protected static ResultSet toResultSet(PropertyValue[] propertyValues) {
      ResultSet result = new ResultSet();
      //Group properties based on their resourceObject
      Map<String, List<PropertyValue> > groupedProperties = new HashMap<String, List<PropertyValue> >();

      for (PropertyValue pv : propertyValues) {
         if( pv.resourceObject instanceof URI ) {
            URI resourceUri = (URI) pv.resourceObject;
            List<PropertyValue> values = groupedProperties.get(resourceUri.toString());
            if( values == null ) {
               values = new ArrayList<PropertyValue>();
               groupedProperties.put(resourceUri.toString(), values);
            }
            values.add(pv);
         }
      }

      // Create ResultItems
      List<ResultItem> resultItems = new ArrayList<ResultItem>();
      for( List<PropertyValue> pvList : groupedProperties.values() ) {
         ResultItem resultItem = new ResultItem();
         resultItem.properties = ArrayUtil.toArray( pvList, PropertyValue.class );
         // Each list holds at least one value because it is created only when a value is added, so
         // get(0) is safe and supplies the item's URI.
         resultItem.resourceObject = pvList.get(0).resourceObject;
         resultItems.add(resultItem);
      }
      result.items = ArrayUtil.toArray(resultItems, ResultItem.class);
      return result;
   }

   /**
    * Expects comparableValue to be lowercased already. For example, "Powered On" against "on"
    * fails EQUALS but passes TEXTUALLY_MATCHES as a substring, and a null value matches only a
    * null comparable.
    */
   protected static boolean valuesMatch(Object value, Comparator comparator, String comparableValue) {

      //case-insensitive const enum comparison
      String svalue = ( value != null) ? value.toString().toLowerCase() : null;

      switch (comparator) {
         case EQUALS:
            return ((svalue == null) ?
              comparableValue == null :
               svalue.equals(comparableValue));
         case TEXTUALLY_MATCHES:
               return ((svalue == null) ?
                  comparableValue == null :
                  comparableValue != null && svalue.contains(comparableValue));
         default:
            // Other comparators are logged and treated as non-matching rather than throwing.
            _logger.error("Unsupported comparator encountered: " + comparator.name());
            return false;
      }
   }

   /**
    * Returns one entry per item, in item order and including null resource objects; a null items
    * array yields an empty array.
    */
   protected static Object[] extractResourceObjects(ResultSet resultSet) {
      List<Object> result = new ArrayList<Object>();
      ResultItem[] items = ArrayUtil.toSafe(resultSet.items, ResultItem.class);

      for (ResultItem ri : items) {
         result.add(ri.resourceObject);
      }
      return ArrayUtil.toArray(result, Object.class);
   }

   /**
    * Serves as cache for computational data which need to be reused among the
    * recursive constraint processing routine
    */
   protected static class ProcessingCache
   {
      // property map organized as per type for storage efficiency:
      // "mor_type" => [property list, ...]
      private Map<String, Set<String>> _propertiesPerTypeMap = new HashMap<String, Set<String>>();

      public Map<String, ResultSet> resultSets = new HashMap<String, ResultSet>();

      /**
       * Lazily creates and stores an empty set for an unseen type, so callers can add to the
       * result without checking for null.
       */
      public Set<String> getPropertiesPerType( String type )
      {
         Set<String> properties = _propertiesPerTypeMap.get( type );
         if ( properties == null )
         {
            properties = new HashSet<String>();
            _propertiesPerTypeMap.put( type, properties );
         }
         return properties;
      }
   }

}
