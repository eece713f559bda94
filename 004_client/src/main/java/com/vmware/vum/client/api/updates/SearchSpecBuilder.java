package com.vmware.vum.client.api.updates;

import com.vmware.vim.binding.integrity.SoftwareUpdateInfo;
import com.vmware.vim.binding.integrity.UpdateManager;
import com.vmware.vum.client.patches.dto.PatchSearchCriteriaSpec;

import java.util.Calendar;

/**
 * Creates instances of {@link UpdateManager.SearchSpec} which are suitable to
 * query the update manager for patch options.
 */
public final class SearchSpecBuilder {
   
   /**
    * One array instance is assigned to every spec built here, so each search targets host updates
    * only.
    */
   private static final String[] TARGET_TYPE_ARR = 
         new String[] {SoftwareUpdateInfo.TargetType.HOST.name()};
   
   /**
    * Permissible year limit for search criteria.
    */
   private static final int SEARCH_CRITERIA_YEAR_LIMIT = 3000;

   private SearchSpecBuilder() {
   }
   
   /**
    * Returns a new instance of an update manager {@link UpdateManager.SearchSpec} object
    * which searches for patches in vum repository.
    *
    * @param searchCriteria criteria for searching patch options. Determines what 
    * type of patches are returned.
    * @return search spec instance.
    */
   public static UpdateManager.SearchSpec build(PatchSearchCriteriaSpec searchCriteria) {

      // The vendor and product arrays are assigned by reference, not copied.
      UpdateManager.SearchSpec searchSpec = new UpdateManager.SearchSpec();
      searchSpec.vendor = searchCriteria.vendors;
      searchSpec.product = searchCriteria.products;
      searchSpec.severity = UpdateSeverityConverter.convert(searchCriteria.severities);
      searchSpec.hostUpdateCategory = UpdateCategoryConverter.convert(searchCriteria.categories);
      
      // The year is read in the JVM default time zone, so a date near New Year may fall on either
      // side. The check is strictly greater, so year 3000 itself is kept.
      if (searchCriteria.startDate != null) {
         searchSpec.startTime = Calendar.getInstance();
         searchSpec.startTime.setTime(searchCriteria.startDate);
         int startYear = searchSpec.startTime.get(Calendar.YEAR);
         if (startYear > SEARCH_CRITERIA_YEAR_LIMIT) {
            // dates beyond the year limit are ignored
            searchSpec.startTime = null;   
         }
      }
      
      if (searchCriteria.endDate != null) {
         searchSpec.endTime = Calendar.getInstance();
         searchSpec.endTime.setTime(searchCriteria.endDate);
         int endYear = searchSpec.endTime.get(Calendar.YEAR);
         if (endYear > SEARCH_CRITERIA_YEAR_LIMIT) {
            // dates beyond the year limit are ignored
            searchSpec.endTime = null;
         }
      }
      
      // Search only patches which can be applied to hosts
      searchSpec.targetType = TARGET_TYPE_ARR;
      
      // Search phrases are always cleared, so no free-text matching is requested.
      searchSpec.searchPhrases = null;
      
      return searchSpec;
   }
}
