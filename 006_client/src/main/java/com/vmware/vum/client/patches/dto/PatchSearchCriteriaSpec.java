/*
 * Filter passed to both patch searches: vendors, products, severities and categories, with a start
 * and an end date.
 */
package com.vmware.vum.client.patches.dto;

import com.vmware.vum.client.UpdateCategory;
import com.vmware.vum.client.UpdateSeverity;

import java.util.Date;

public class PatchSearchCriteriaSpec {

   public String [] vendors;
   public String [] products;
   public UpdateSeverity [] severities;
   public UpdateCategory [] categories;
   public Date startDate;
   public Date endDate;
}
