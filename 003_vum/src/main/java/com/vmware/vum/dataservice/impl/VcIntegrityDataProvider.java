/*
 * Answers data-service queries for the vum:VcIntegrity type by turning each Update Manager service
 * known to the injected provider into a VcIntegrity reference URI keyed by its vCenter service
 * GUID. Three processQuery overloads handle plain type queries, property-filtered queries and
 * lookups of a single object identity, and return an empty result for any other target type. The
 * list of all references and the list of all objects with properties are each built once per
 * ProcessingCache, so later constraints processed with the same cache reuse them. Both setters
 * must have run before queries arrive, since the query paths read the provider and the executor
 * without null checks.
 */
package com.vmware.vum.dataservice.impl;

import com.vmware.vim.binding.integrity.VcIntegrity;
import com.vmware.vise.data.Constraint;
import com.vmware.vise.data.query.ObjectIdentityConstraint;
import com.vmware.vise.data.query.PropertyConstraint;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.QuerySpec;
import com.vmware.vise.data.query.ResultItem;
import com.vmware.vise.data.query.ResultSet;
import com.vmware.vise.data.query.type;
import com.vmware.vise.data.query.util.QueryExecutor;
import com.vmware.vise.data.query.util.ResultUtil;
import com.vmware.vise.util.ArrayUtil;
import com.vmware.vise.util.collection.CollectionUtil;
import com.vmware.vum.VumRefUtil;
import com.vmware.vum.aspects.ExceptionLocalizingAspect;
import com.vmware.vum.aspects.RemoteInvocationTimingAspect;
import com.vmware.vum.client.adapters.updatemanager.UpdateManagerService;
import com.vmware.vum.client.adapters.updatemanager.UpdateManagerServiceProvider;

import java.net.URI;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

/**
 * Data provider for the vum:VcIntegrity type.
 *
 */
@type(value = "vum:VcIntegrity")
public class VcIntegrityDataProvider extends DataProviderAdapterBase {
   // describes the timed QueryExecutor.getProperties call for the timing log
   private static final JoinPoint.StaticPart GET_PROPERTIES_CALL;

   static {
      // The Factory-built StaticPart only supplies the getProperties signature text printed by the
      // timing log in fetchProperties.
      final Factory factory = new Factory("VcIntegrityDataProvider.java", VcIntegrityDataProvider.class);
      GET_PROPERTIES_CALL = factory.makeSJP("method-call",
                                            factory.makeMethodSig("401", "getProperties", "com.vmware.vise.data.query.util.QueryExecutor",
                                                                  "[Ljava.lang.Object;:[Ljava.lang.String;", "arg0:arg1", "java.lang.Exception",
                                                                  "[Lcom.vmware.vise.data.query.PropertyValue;"), 223);
   }

   private static final Log _logger = LogFactory.getLog(VcIntegrityDataProvider.class);

   /**
    * Keys into cache.resultSets. The two must differ because one entry holds bare references and
    * the other holds objects with fetched properties.
    */
   private static final String VC_INTEGRITY_ALL = "VcIntegrity.all";  // caching reference: all

   private static final String VC_INTEGRITY_ALL_WITH_PROPS = "VcIntegrity.allWithProps"; //cache fully loaded objects

   private UpdateManagerServiceProvider _updateManagerServiceProvider;

   private QueryExecutor _queryExecutor;


   public VcIntegrityDataProvider() {
        _logger.info("instantiated");
   }

   public void setUpdateManagerServiceProvider(final UpdateManagerServiceProvider updateManagerServiceProvider) {
      try {
         /*
          * Inject a delegate (dependency) implementation which will
          * honor the contract we must abide by.
          */
         _updateManagerServiceProvider = updateManagerServiceProvider;
      } catch (Exception e) {
         // let the localizing aspect process the exception before it is rethrown
         ExceptionLocalizingAspect.aspectOf()
                 .ajc$afterThrowing$com_vmware_vum_aspects_ExceptionLocalizingAspect$2$68329109(e);
         throw e;
      }
   }

   /**
    * The executor is only used when a property-constrained query needs the full objects.
    */
   public void setQueryExecutor(final QueryExecutor queryExecutor) {
      try {
         _queryExecutor = queryExecutor;
      } catch (Exception e) {
         // let the localizing aspect process the exception before it is rethrown
         ExceptionLocalizingAspect.aspectOf()
                 .ajc$afterThrowing$com_vmware_vum_aspects_ExceptionLocalizingAspect$2$68329109(e);
         throw e;
      }
   }

   @Override
   protected ResultSet processQuery(final Constraint constraint, final QuerySpec parentQuery, final ProcessingCache cache)
      throws Exception {
 
      // The assert only runs when assertions are enabled; otherwise a null constraint fails on the
      // targetType access below with a NullPointerException.
      assert constraint != null && parentQuery != null;
      if (! (VumRefUtil.isSameType(constraint.targetType, VcIntegrity.class))) {
         // we know nothing about this type
         return ResultUtil.newEmptyResultSet();
      }
      // fetch from the repository all the identities
      ResultSet results = getAllObjectsReferences(cache);
      // The ResultSet instance held in the cache is returned as is, so a caller that changes it
      // also changes what later queries using that cache receive.
      return results;
   }

   @Override
   protected ResultSet processQuery(final PropertyConstraint constraint, final QuerySpec parentQuery,
                                      final ProcessingCache cache)
                                            throws Exception {
      assert constraint != null && parentQuery != null;
      if (!(VumRefUtil.isSameType(constraint.targetType, VcIntegrity.class))) {
         // we know nothing about this type
         return ResultUtil.newEmptyResultSet();
      }

      // main step, fetch all the objects and filter them based on the given constraint
      final ResultSet tempResults = getAllObjectsReferencesWithProperties(cache);
      // Filtering is done in memory over every VcIntegrity object, so the full property fetch
      // happens even when the constraint matches nothing.
      final Set<ResultItem> prunedItems = filterResults(tempResults, constraint);

      ResultSet results = new ResultSet();
      // The matching items go into a fresh ResultSet, which leaves the cached unfiltered set
      // intact for other constraints.
      results.items = ArrayUtil.toArray(prunedItems, ResultItem.class);
      results.queryName = parentQuery.name;
      return results;
   }

   @Override
   protected ResultSet processQuery(final ObjectIdentityConstraint constraint, final QuerySpec parentQuery, final ProcessingCache cache)
      throws Exception {
      assert constraint != null && parentQuery != null;

      if (! (VumRefUtil.isSameType(constraint.targetType, VcIntegrity.class))) {
         return ResultUtil.newEmptyResultSet(); // we know nothing about this type
      }

      // Unlike the other overloads, this path does not use the cache and lists the services on
      // every call.
      final List<UpdateManagerService> allServices
              = _updateManagerServiceProvider.getAllServices();

      if (CollectionUtil.isNullOrEmpty(allServices)) {
         /*
          * no update manager here
          */
         return ResultUtil.newEmptyResultSet();
      }


      // The target must be a URI; any other object fails here with ClassCastException.
      final URI vcRef = (URI)constraint.target;
      final String vcServerGuid = VumRefUtil.getServerGuid(vcRef);

      URI targetUpdateManager = null;
      for (final UpdateManagerService service : allServices) {
         final String serviceVcId = service.getVcService().getServiceGuid();
         // Matching ignores case and the first match wins. Example: a target GUID "ABC" matches a
         // service whose GUID is "abc", and the returned reference is built from "abc", the
         // service's own spelling.
         if (serviceVcId.equalsIgnoreCase(vcServerGuid)) {
            //if the selected object is associated with this VI connection
            targetUpdateManager = VumRefUtil.newReference(VcIntegrity.class, service.getVcService().getServiceGuid());
            break;
         }
      }
      // Also reached when services exist but none belongs to the vCenter named in the target
      // reference.
      if (targetUpdateManager == null) {
        /*
         * No service matches the given VC service guid
         */
         return ResultUtil.newEmptyResultSet();
      }

      // Prepare ResultSet containing this single identity
      ResultSet results = new ResultSet();
      // The count is 1 because the loop stops at the first match, even if several services share
      // the GUID.
      results.totalMatchedObjectCount = 1;
      results.queryName = parentQuery.name;
      results.items = new ResultItem[1]; // a single result item
      results.items[0] = new ResultItem(); // result item is new created, not cached
      results.items[0].resourceObject = targetUpdateManager;

      return results;
   }

   /**
    * Queries and returns all VC integrity references.
    *
    * @param cache in order to look in cache for result sets and to store
    *        the generated result in the cache.
    * @return fully built ResultSet with references to all Update Manager objects.
    *
    */
   private ResultSet getAllObjectsReferences(final ProcessingCache cache) throws Exception {
      // A hit returns the set built earlier with the same cache, and nothing is refreshed if
      // services were added since then.
      ResultSet results = cache.resultSets.get(VC_INTEGRITY_ALL);
      if (results == null) {
         results = new ResultSet();

         List<UpdateManagerService> integrityServices = _updateManagerServiceProvider.getAllServices();

         // The array size and the count both follow the service list. Example: two services give
         // items of length 2 and totalMatchedObjectCount 2, in the list's order.
         results.items = new ResultItem[integrityServices.size()];
         results.totalMatchedObjectCount = integrityServices.size();
         for (int i = 0; i < integrityServices.size(); i++) {
            UpdateManagerService integrityService = integrityServices.get(i);
            ResultItem item = new ResultItem();
            // The reference is derived from the vCenter service GUID, the same value the identity
            // lookup matches against.
            URI objectReference = VumRefUtil.newReference(VcIntegrity.class,
                                                          integrityService.getVcService().getServiceGuid());
            item.resourceObject = objectReference; // non-cached resource, i.e. new created
            results.items[i] = item;
         }

         cache.resultSets.put(VC_INTEGRITY_ALL, results); // cache this result set
         return results;
      }
      return results;
   }


   /**
    * Queries and returns all VC integrity objects with their properties.
    *
    * @param cache in order to look in cache for already executed queries and to store the generated
    *              result in the cache.
    * @return fully built ResultSet with all Update Manager objects retrieved.
    *
    */
   private ResultSet getAllObjectsReferencesWithProperties(final ProcessingCache cache)
            throws Exception {

      // the place we cache our results
      ResultSet results = cache.resultSets.get(VC_INTEGRITY_ALL_WITH_PROPS);
      if (results == null) {
         // Going through getAllObjectsReferences also caches the bare reference list as a side
         // effect.
         ResultSet instances = getAllObjectsReferences(cache);

         /*
          * begin: fetch properties for the given Object
          */
         final Set<String> propsRequired = cache.getPropertiesPerType(VumRefUtil.toReferenceType(VcIntegrity.class));

         /*
          *  The virtualCenter property is never fetched.
          */
         propsRequired.remove("virtualCenter");

         // The property names are those the cache records as requested for the VcIntegrity type,
         // minus virtualCenter, which is removed from the set the cache returned. All references
         // are fetched in a single call.
         final PropertyValue[] fetchedProps =
             fetchProperties(_queryExecutor, extractResourceObjects(instances), 
                             ArrayUtil.toArray(propsRequired, String.class));
         /*
          * end: fetch properties for the given Object
          */

         results = toResultSet(fetchedProps);

         // Stored after conversion, so the next property-constrained query with the same cache
         // skips the remote fetch.
         cache.resultSets.put(VC_INTEGRITY_ALL_WITH_PROPS, results);
      }
      return results;
   }

   /**
    * Calls QueryExecutor.getProperties and logs the time the remote call took.
    */
   private static PropertyValue[] fetchProperties(final QueryExecutor queryExecutor, final Object[] ids, 
                                                  final String[] props) throws Exception {
      final long startTimeMs = System.currentTimeMillis();
      final PropertyValue[] result = queryExecutor.getProperties(ids, props);
      final long execTimeMs = System.currentTimeMillis() - startTimeMs;
      // Example: a 750 ms call warns. An 80 ms call logs at info only when
      // updatemanager.forceRemoteInvocationTiming is set, and is silent otherwise. An exception
      // from getProperties skips the timing log entirely.
      if (execTimeMs > 500L) {
         final String name = GET_PROPERTIES_CALL.getSignature().toShortString();
         RemoteInvocationTimingAspect.ajc$inlineAccessFieldGet$com_vmware_vum_aspects_RemoteInvocationTimingAspect$com_vmware_vum_aspects_RemoteInvocationTimingAspect$_logger()
                 .warn("Executing " + name + " took too long: " + execTimeMs + " ms.");
      } else if (System.getProperty("updatemanager.forceRemoteInvocationTiming") != null) {
         final String name = GET_PROPERTIES_CALL.getSignature().toShortString();
         RemoteInvocationTimingAspect.ajc$inlineAccessFieldGet$com_vmware_vum_aspects_RemoteInvocationTimingAspect$com_vmware_vum_aspects_RemoteInvocationTimingAspect$_logger()
                 .info("Executing " + name + " took : " + execTimeMs + " ms.");
      }
      return result;
   }

}
