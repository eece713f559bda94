package com.vmware.vum.client.utils;

/**
 * Abstract so it is not instantiated; holds constants that VumLimits exposes.
 */
public abstract class Limits {

   /**
    * Specifies the maximum number of hosts which will be put into maintenance mode before any remediation is started.
    * All hosts from such pre-started group will be remediated in parallel if selected for remediation.
    */
   public static final int MAX_HOSTS_FOR_PARALLEL_MMODE_REMEDIATION = 64;

}
