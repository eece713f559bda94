/*
 * Attach request: context object URI plus baseline and group ids.
 */
package com.vmware.vum.client.baselines.dto;

public class AttachBaselinesSpec {

   public String contextObjectUri;

   public int[] baselineIds = new int[0];

   public int[] baselineGroupIds = new int[0];
}
