package com.vmware.vum.client.adapters.updatemanager;

import com.vmware.vim.binding.integrity.BaselineGroupManager;
import com.vmware.vim.binding.integrity.BaselineManager;
import com.vmware.vim.binding.integrity.ComplianceStatusManager;
import com.vmware.vim.binding.integrity.EulaManager;
import com.vmware.vim.binding.integrity.FileUploadManager;
import com.vmware.vim.binding.integrity.ScheduledTaskManager;
import com.vmware.vim.binding.integrity.UpdateManager;
import com.vmware.vim.binding.integrity.UpgradeProductManager;
import com.vmware.vim.binding.integrity.UpgradeReleaseManager;
import com.vmware.vim.binding.integrity.VUMTaskManager;
import com.vmware.vim.binding.integrity.VcIntegrity;
import com.vmware.vim.binding.integrity.VirtApplianceManager;
import com.vmware.vim.binding.integrity.option.OptionManager;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vum.client.adapters.vc.VumVcService;

import java.net.URI;

/**
 * Represents a client, connected to a VUM server.
 *
 */

public interface UpdateManagerService {
     /**
      * Returns name of the service.
      */
     public String getName();

     /**
      * Tries to log in the service and throws exception if fails.
      * @param url
      * @param username
      * @param password
      * @param locale
      * @param message
      */
     public void login(URI url, String username, String password, String locale, String message)
         throws Exception;

     /**
      * Logout from the service.
      */
     public void logout();

     /**
      * Returns the helper service for the associated VC server.
      */
     public VumVcService getVcService();
     /**
      * Returns VcIntegrity for a given service.
      */
     public VcIntegrity getVcIntegrity();

     /**
      * Returns an EnumDescriptionProvider object.
      */
     public EnumDescriptionProvider getEnumDescriptionProvider();

     /**
      * Returns the OptionManager of the VUM server.
      */
     public OptionManager getOptionManager();

     /**
      * Returns the UpdateManager of the VUM server.
      */
     public UpdateManager getUpdateManager();

     /**
      * Returns the BaselineManager of the VUM server.
      */
     public BaselineManager getBaselineManager();

     /**
      * Returns the UpgradeProductManager of the VUM server.
      */
     public UpgradeProductManager getUpgradeProductManager();

     /**
      * Returns the UpgradeReleaseManager of the VUM server.
      */
     public UpgradeReleaseManager getUpgradeReleaseManager();

     /**
      * Returns the BaselineGroupManager of the VUM server.
      */
     public BaselineGroupManager getBaselineGroupManager();

     /**
      * Returns the ComplianceStatusManager of the VUM server.
      */
     public ComplianceStatusManager getComplianceStatusManager();

     /**
      * Returns the VirtApplianceManager of the VUM server.
      */
     public VirtApplianceManager getVirtualApplianceManager();

     /**
      * Returns FileUploadManager of the VUM server.
      */
     public FileUploadManager getFileUploadManager();

     /**
      * Returns VUMTaskManager of the VUM server.
      */
     public VUMTaskManager getVumTaskManager();

     /**
      * Returns EulaManager for the VUM server.
      */
     public EulaManager getEulaManager();

     /**
      * Returns the scheduled task manager of the VUM server.
      */
     public ScheduledTaskManager getScheduledTaskManager();

     /**
      * Convenience method that returns a managed object by the managed object
      * reference supplied.
      *
      * @param mobRef
      * @param cls
      */
     public <T extends ManagedObject> T getManagedObject(ManagedObjectReference mobRef,
                                                         Class<T> cls);
}
