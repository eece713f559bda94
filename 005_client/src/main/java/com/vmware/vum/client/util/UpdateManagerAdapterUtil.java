/*
 * Resolves localized strings by key from the updatemanager-adapter resource set, passing any
 * varargs params along with this class's own class loader for the lookup.
 */
package com.vmware.vum.client.util;

import com.vmware.vise.util.i18n.ResourceUtil;

public class UpdateManagerAdapterUtil {
   
   public static String UPDATE_MANAGER_ADAPTER_SERVICE_STRINGS =
            "updatemanager-adapter";

   public static String getLocalizedString(String key, String ...params) {
      return ResourceUtil.getString(UPDATE_MANAGER_ADAPTER_SERVICE_STRINGS, key, 
               params, UpdateManagerAdapterUtil.class.getClassLoader());
   }
}
