package com.vmware.vum.client;

/**
 * Server capability flags. Each field defaults to false, so a flag that is never set reads as
 * unsupported.
 */
public class VumCapability {

   public boolean esxiVersionsSupported;

   public boolean overallUpdateComplianceSupported;

   // Indicates that update manager server supports content version comparison
   // while setting baseline content on attach baseline
   public boolean baselineContentVersionsSupported;

   // Indicates that update manager server supports compliance counts of entity
   // hosts
   public boolean hostComplianceCountsSupported;

   /**
    * Plain public fields with no accessors. Callers set and read them directly.
    */
   public boolean remediatePrecheckSummarySupported;

   public boolean importByUrlSupported;

   // Indicates that update manager server supports quick boot option for host
   // remediation
   public boolean quickBootRemediationOptionSupported;

   // Indicates that update manager server supports health check to be performed
   // after host installation
   public boolean checkHostHealthAfterInstallationSupported;

   // Indicates that the update server supports parallel remediation of hosts
   // in maintenance mode
   public boolean parallelRemediationOfMMHostsSupported;
}
