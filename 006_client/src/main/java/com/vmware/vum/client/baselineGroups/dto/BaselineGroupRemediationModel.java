/*
 * Adds member baseline IDs, a firmware flag and an image title to a group.
 */
package com.vmware.vum.client.baselineGroups.dto;

public class BaselineGroupRemediationModel extends BaselineGroupModel {
   
   public boolean containsFirmwareBaseline;
   public int[] baselineIds;
   public String imageTitle;
   
}
