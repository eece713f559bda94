package com.vmware.vum.client.baselines.dto;

/**
 *
 * Holds the basic baseline details: name, description + context object URI.
 *
 */
public class CreateAndAttachBaselineSpec extends BaselineDetailsSpec {
   /**
    * Managed entity reference URI that serves as the context object.
    */
   public String contextObjectUri;
}
