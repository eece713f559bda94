package com.vmware.vum.model.settings.esxHostCluster;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.integrity.HostRemediationScheduleOption;
import com.vmware.vise.core.model.data;
import com.vmware.vise.data.common.NameValuePair;

/**
 * Class representing data set that contains information related to ESX Host/Cluster settings
 * section on the VUM setting page. Represent for fields that are listed in sections related to Rollback options and
 * parallelization options.
 */
@data
public class EsxHostClusterSettingsData extends DataObjectImpl {

   /**
    * Most settings come as a value plus a *Str label, and updating one does not update the other.
    * preRemediationPowerAction uses the power_ON, power_OFF and power_SUSPENDED form. In
    * allPreRemediatePowerActions, each name is a power state and each value is the action taken
    * before remediation. retryDelayInSec counts seconds, so 300 is a five-minute delay.
    * numberOfRetries counts attempts. All flags and numbers are boxed, so null means unset rather
    * than false or zero.
    */
   private static final long serialVersionUID = 1L;
   
   /**
    * This configuration information is represented by pair of key:value pairs. Where 'key' is describing
    * power 'State' and value is describing power action that should be performed on remediation (pre-remediate).  
    */
   public NameValuePair[] allPreRemediatePowerActions;

   /**
    * Power state representation in format: power_ON, power_OFF and power_SUSPENDED
    */
   public String preRemediationPowerAction;

   /**
    * Internalized/Localized label describing pre-remediation power action
    */
   public String preRemediationPowerActionStr;

   /**
    * Internalized/Localized label describing check box field for 'Disconnect Removable Devices' setting
    */
   public String disconnectRemovableDevicesStr;

   /**
    * Determines if devices should be disconnected (true) or no (false).
    */
   public Boolean disconnectRemovableDevices;

   /**
    * Internalized localized label describing Host Remediation Failure action.
    */
   public String failureActionStr;

   /**
    * Host Remediation Failure action.
    */
   public HostRemediationScheduleOption.FailureAction failureAction;

   /**
    * Internalized localized label for retryDelay
    */
   public String retryDelayStr;

   /**
    * Time delay (in seconds).
    */
   public Integer retryDelayInSec;

   /**
    * Number of retry attempts.
    */
   public Integer numberOfRetries;

   /**
    * Internally localized label for 'numberOfRetries'
    */
   public String numberOfRetriesStr;

   /**
    * Internally localized label for 'disableDpm'
    */
   public String disableDpmStr;

   /**
    * Determines if DPM should be disabled.
    */
   public Boolean disableDpm;

   /**
    * Internally localized label for 'disableHaAdmControl'
    */
   public String disableHaAdmControlStr;

   /**
    * Determines if HA admission control should be disabled.
    */
   public Boolean disableHaAdmControl;

   /**
    * Internally localized label for 'disableFt'
    */
   public String disableFtStr;

   /**
    * Determines if FT should be disabled.
    */
   public Boolean disableFt;
   
   /**
    * Label for concurrentRemediationInCluster property.
    */
   public String concurrentRemediationInClusterStr;
   
   /**
    * Flag that marks if concurrent remediation is enabled in cluster.
    */
   public Boolean concurrentRemediationInCluster;
   
   /**
    * Represents property related to offline VMs.
    */
   public String evacuateOfflineVMsStr;
   
   /**
    * Determines if offline vms should be evacuated to successful target host.  
    */
   public Boolean evacuateOfflineVMs; 
   
 
   /**
    * Internally localized label for 'allowStatelessRemediation'
    */
   public String allowStatelessRemediationStr;
   
   
   /**
    * Setting that allows for Stateless ESXi hosts remediation to be performed.
    */
   public Boolean allowStatelessRemediation;

   /**
    * Internally localized label for 'enableLoadEsx'
    */
   public String enableLoadEsxStr;

   /**
    * Setting that allows LoadEsx to be used on remediation.
    */
   public Boolean enableLoadEsx;
}
