package com.vmware.vum.client.remediate.dto;

import com.vmware.vum.client.BaselineContent;

/**
 * Data transfer object to hold information required for  baseline
 * remediation (such as VumObject ID, baselines IDs and 'check/scan' results.)
 */
public class BaselineRemediationSpec {
   /** Entity object id*/
   public int id;
   /** Array of baseline IDs.*/
   public int[] baselineIds;
   /** 'Check-compliance'/'scan' cached results of the entity object.*/
   public BaselineContent content;

   /**
    * Leaves id at 0 and baselineIds and content null.
    */
   public BaselineRemediationSpec() {}

   public BaselineRemediationSpec(int id, int[] baselineIds,
         BaselineContent content) {
      super();
      this.id = id;
      // Keeps the caller's array itself, so later changes to it show through.
      this.baselineIds = baselineIds;
      this.content = content;
   }


}
