// Stand-in for the web client host SDK type, members the project calls only.
package com.vmware.vise.data.query.util;

import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.QuerySpec;
import com.vmware.vise.data.query.ResultSet;

/**
 * Runs queries against the host's data service.
 */
public interface QueryExecutor {
   PropertyValue[] getProperties(Object[] objects, String[] properties) throws Exception;

   PropertyValue[] getProperties(Object object, String[] properties) throws Exception;

   PropertyValue[] getProperty(Object[] objects, String property) throws Exception;

   Object getProperty(Object object, String property) throws Exception;

   PropertyValue[] getPropertyForRelatedObjects(Object object, String relation, String targetType,
         String property) throws Exception;

   PropertyValue[] getPropertiesForRelatedObjects(Object object, String relation,
         String targetType, String[] properties) throws Exception;

   ResultSet getData(QuerySpec querySpec) throws Exception;
}
