package com.vmware.vum.client;

/**
 * Compliance result of one entity against a baseline or baseline group, one constant per outcome.
 */
public enum BaselineComplianceStatus {

   /**
    * The selected entity is compliant with the baseline or group.
    */
   COMPLIANT,
   /** The compliance status of the selected entity is unknown. */
   UNKNOWN,
   /**
    * The selected entity does not support this baseline.
    */
   INCOMPATIBLE,
   /**
    * The selected entity is not compliant with the baseline or group.
    */
   NON_COMPLIANT,
   /**
    * Installed updates on the selected entity are not present in the baseline
    * or group.
    */
   NOT_APPLICABLE
}
