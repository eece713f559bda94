/*
 * Serves the grantedPrivileges property for VUM object types by asking the query executor for the
 * privileges granted on vCenter root folders. getProperties gathers the requested property names
 * and calls getGrantedPrivileges. That method maps each requested URI to its server's root folder
 * and sends one deduplicated query, one root folder per server. The answers are matched back to
 * each object and collected into one ResultItem per requested object, in request order.
 */
package com.vmware.vum.dataservice.impl;

import com.vmware.vim.binding.integrity.VcIntegrity;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.PropertySpec;
import com.vmware.vise.data.query.PropertyRequestSpec;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.ResultItem;
import com.vmware.vise.data.query.ResultSet;
import com.vmware.vise.data.query.TypeInfo;
import com.vmware.vise.data.query.util.QueryExecutor;
import com.vmware.vise.util.ArrayUtil;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vum.VumRefUtil;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Provides the granted privileges of VUM objects.
 *
 */
public class VcIntegrityPermissionsPropertyProvider
      extends PropertyProviderAdapterBase {

   private static final Log _logger = LogFactory.getLog(VcIntegrityPermissionsPropertyProvider.class);

   /**
    * This is the only property served here. The same name is passed to the query executor, so the
    * answers come back under it.
    */
   private static final String GRANTED_PRIVILEGES = "grantedPrivileges";
   /**
    * Must be set through setQueryExecutor before getProperties runs, because getGrantedPrivileges
    * calls it without a null check.
    */
   private QueryExecutor _queryExecutor;

   public VcIntegrityPermissionsPropertyProvider() {
      _logger.info("instantiated");
   }

   public void setQueryExecutor(QueryExecutor queryExecutor) {
      _queryExecutor = queryExecutor;
   }

   /**
    * Each of the six types advertises only grantedPrivileges, so privilege lookups for all of them
    * go through the same root-folder query.
    */
   protected TypeInfo[] getProvidedTypeInfos() {
      String[] supportedTypes = new String[] {"vum:Baseline",
                                              "vum:BaselineGroup",
                                              "vum:SoftwareUpdate",
                                              "vum:UpgradeRelease",
                                              "vum:Notification",
                                              VumRefUtil.toReferenceType(VcIntegrity.class)};
      List<TypeInfo> result = new ArrayList<TypeInfo>();

      for (String type : supportedTypes) {
         TypeInfo ti = new TypeInfo();
         ti.type = type;
         ti.properties = new String[] { GRANTED_PRIVILEGES };
         result.add(ti);
      }

      return ArrayUtil.toArray(result, TypeInfo.class);
   }

   public ResultSet getProperties(PropertyRequestSpec propertyRequest) {
      ResultSet result = new ResultSet();
      Object[] objects = propertyRequest.objects;
      // Having no objects, or no requested property names, yields null rather than an empty
      // ResultSet.
      if (ArrayUtil.isNullOrEmpty(objects)) {
         return null;
      }
      List<String> propertyNames = extractProperties(propertyRequest.properties);
      if (propertyNames.size() == 0) {
         return null;
      }
      @SuppressWarnings("unchecked")
      List<PropertyValue>[] allValuesPerObject = new List[objects.length];
      for (String propertyName : propertyNames) {
         // A failure on one property is logged and that property is skipped, so the items are
         // still built and returned.
         try {
            if (GRANTED_PRIVILEGES.equals(propertyName)) {
               PropertyValue[] values = getGrantedPrivileges(objects);
               updateAllValuesPerObject(allValuesPerObject, values);
            }
            // ignore all other requests
         } catch (Exception ex) {
            _logger.error(String.format("Cannot get %s for %s", propertyName, objects), ex);
         }
      }
      // Builds one item per requested object, in the same order, even when no value was found for
      // it.
      ResultItem[] items = new ResultItem[objects.length];
      for (int i = 0; i < items.length; ++i) {
         List<PropertyValue> propValues = allValuesPerObject[i];
         items[i] = new ResultItem();
         items[i].resourceObject = objects[i];
         items[i].properties = ArrayUtil.toArray(propValues, PropertyValue.class);
      }
      result.items = items;
      return result;
   }

   /**
    * Relies on values being index-aligned with the objects, so values[i] belongs to objects[i].
    * Entries are appended as given, including null ones left for unmatched objects.
    */
   private static void updateAllValuesPerObject(List<PropertyValue>[] allValuesPerObject,
            PropertyValue[] values) {
      if (ArrayUtil.isNullOrEmpty(values)) {
         return;
      }

      for (int i = 0; i < values.length; ++i) {
         List<PropertyValue> propValuesPerObject = allValuesPerObject[i];
         if (propValuesPerObject == null) {
            allValuesPerObject[i] = propValuesPerObject = new ArrayList<PropertyValue>();
         }
         PropertyValue newValue = values[i];
         propValuesPerObject.add(newValue);
      }
   }

   /**
    * Example: URIs A and B on server g1 and URI C on server g2 give two root folders and one
    * query. A and B then each get a copy of g1's value, set to their own URI.
    */
   private PropertyValue[] getGrantedPrivileges(Object[] objects)
         throws Exception {
      PropertyValue[] results = new PropertyValue[objects.length];
      ManagedObjectReference[] rootFolders = extractRootFolders(objects);

      PropertyValue[] propertyValues = _queryExecutor.getProperty(rootFolders, GRANTED_PRIVILEGES);

      // Unwrap the returned results.
      for (int i = 0; i < objects.length; i++) {
         Object object = objects[i];
         // The root folder is worked out again for each object so that matching is by MoR
         // equality. A non-URI object gets null and leaves results[i] null.
         ManagedObjectReference objectMor = getRootFolder(object);
         for (PropertyValue propertyValue : propertyValues) {
            ManagedObjectReference propertyValueMor = (ManagedObjectReference) propertyValue.resourceObject;

            if (objectMor != null && objectMor.equals(propertyValueMor)) {
               results[i] = new PropertyValue();
               results[i].propertyName = propertyValue.propertyName;
               results[i].value = propertyValue.value;
               results[i].resourceObject = object;
               break;
            }
         }
      }
      return results;
   }

   /**
    * Flattens the property names of all specs into one list, and treats a null specs array as
    * empty.
    */
   private static List<String> extractProperties(PropertySpec[] specs) {
      List<String> properties = new ArrayList<String>();
      for (PropertySpec spec : ArrayUtil.toSafe(specs, PropertySpec.class)) {
         properties.addAll(Arrays.asList(spec.propertyNames));
      }
      return properties;
   }

   /**
    * Converts the objects to MoRefs and removes those which refer to the same
    * VC Server.
    *
    * @param objects
    *           The objects which are part of the query.
    * @return an array of MoRefs.
    */
   private static ManagedObjectReference[] extractRootFolders(Object[] objects) {
      Map<String, ManagedObjectReference> rootFolders = new HashMap<String, ManagedObjectReference>();
      for (Object object : objects) {
         ManagedObjectReference objectMor = getRootFolder(object);
         // Fill only once per unique VC server
         if ((objectMor != null) && (!rootFolders.containsKey(objectMor.getServerGuid()))) {
            rootFolders.put(objectMor.getServerGuid(), objectMor);
         }
      }
      return ArrayUtil.toArray(rootFolders.values(),
                               ManagedObjectReference.class);
   }

   /**
    * Non-URI objects have no root folder. A URI maps to the root folder of the server whose GUID
    * it carries.
    */
   private static ManagedObjectReference getRootFolder(Object object) {
      if (!(object instanceof URI)) {
         return null;
      }

      String serverGuid = VumRefUtil.getServerGuid((URI) object);
      return ManagedObjectUtil.getRootFolder(serverGuid);
   }
}
