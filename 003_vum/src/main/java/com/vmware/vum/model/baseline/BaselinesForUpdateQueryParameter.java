/*
 * Plain query parameter, not a DataObjectImpl, naming an update key with target and bundle type
 * strings.
 */
package com.vmware.vum.model.baseline;

import com.vmware.vise.core.model.data;

@data
public class BaselinesForUpdateQueryParameter {
   public int updateKey;
   public String targetType;
   public String bundleType;
}
