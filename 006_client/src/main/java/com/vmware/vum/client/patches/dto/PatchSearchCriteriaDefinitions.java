/*
 * Maps each vendor to the set of its product names, which serve as search criteria values.
 */
package com.vmware.vum.client.patches.dto;

import java.util.Map;
import java.util.Set;

public class PatchSearchCriteriaDefinitions {
   
   public Map<String, Set<String>> productsByVendor;
}
