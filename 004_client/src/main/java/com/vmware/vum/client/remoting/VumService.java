package com.vmware.vum.client.remoting;

import com.vmware.vim.binding.integrity.BaselineGroupManager;
import com.vmware.vim.binding.integrity.BaselineManager;
import com.vmware.vim.binding.integrity.ComplianceStatusManager;
import com.vmware.vim.binding.integrity.DetailedComplianceStatusCollector;
import com.vmware.vim.binding.integrity.FileUploadManager;
import com.vmware.vim.binding.integrity.ScheduledTaskManager;
import com.vmware.vim.binding.integrity.UpdateManager;
import com.vmware.vim.binding.integrity.UpgradeProductManager;
import com.vmware.vim.binding.integrity.UpgradeReleaseManager;
import com.vmware.vim.binding.integrity.VUMTaskManager;
import com.vmware.vim.binding.integrity.VcIntegrity;
import com.vmware.vim.binding.integrity.option.OptionManager;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vum.client.exceptions.UpdateManagerException;
import com.vmware.vum.client.util.Version;

import java.net.URI;

/**
 * Covers all Update Manager managed objects
 */
public interface VumService {

   /**
    * Each getter returns the stub for one Update Manager managed object of this service.
    */
   VcIntegrity getVcIntegrity();

   UpdateManager getUpdateManager();

   UpgradeReleaseManager getReleaseManager();

   OptionManager getOptionManager();

   UpgradeProductManager getProductManager();

   ComplianceStatusManager getComplianceManager();

   BaselineManager getBaselineManager();

   BaselineGroupManager getBaselineGroupManager();

   VUMTaskManager getVumTaskManager();
   
   ScheduledTaskManager getScheduleTaskManager();
   
   FileUploadManager getFileUploadManager();

   /**
    * A new stub of the given collector type for the collector reference the server returned.
    */
   <T extends DetailedComplianceStatusCollector> T getDetailedComplianceStatusCollector(
         Class<T> complianceStatusCollectorClass, ManagedObjectReference complianceStatusCollectorRef);

   /**
    * The API version the server reports, or null when it reports none.
    */
   Version getApiVersion();

   /**
    * Logs in again with the new locale when it differs from the one in use.
    */
   void updateLocaleIfNeeded(String newLocale);

   /**
    * Throws UpdateManagerException when login fails. The locale is passed along with the username
    * and session key.
    */
   void login(URI uri, String username, String userSessionKey, String locale) 
            throws UpdateManagerException;

   /**
    * Unlike login, logout declares no checked exception.
    */
   void logout();
}
