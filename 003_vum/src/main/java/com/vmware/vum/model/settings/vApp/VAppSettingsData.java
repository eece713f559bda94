package com.vmware.vum.model.settings.vApp;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vise.core.model.data;

/**
 * Class representing data set used to populate VApp settings
 * 
 * Included field is represented to display 'Smart Reboot' settings.
 */
@data
public class VAppSettingsData extends DataObjectImpl {

   /**
    * In the example vApp, vm-web-01 and vm-app-01 in tier 1 power on before vm-db-01 in tier 3.
    * The flag has no effect on standalone VMs or templates. It is boxed and may be null.
    */
   private static final long serialVersionUID = 1L;

   /**
    * Determines if Smart reboot should be enabled or no. Represents settings for following entities: 
    * VMware vCenter Server instance, its hosts, and the virtual machines on its hosts
    * 
    * 'Enabling smart reboot' option allows for scenario when vApps are created as containers for multiple tiered applications
    * powered on in a specific sequence. Example vc-vApp01: vm-web-01(tier 1); vm-app-01(tier 1); vm-db-01(tier 3);  
    * 
    * VM may fail to boot properly because the dependant VM, whether in the same vApp or another vApp,
    * is not up and running. For such cases, there is scenario when vApp is gracefully rebooted after one of the vm's fail to boot properly. 
    * Smart reboot is a feature that defines the following boot order for vApps: 
    * Power on VMs in the first tier > Power on VMs in the second tier > ... > Power on VMs in the nth tier
    * 
    * Smart Reboot is disabled or is not applied for solitary vms, vm templates. 
    */
   public Boolean enableSmartReboot;
}
