package com.vmware.vum.client.baselineGroups.dto;

/**
 * Holds the information required for creating a new baseline group with
 * managed entity as a context object.
 */
public class CreateAttachBaselineGroupSpec extends CreateBaselineGroupSpec {
   /**
    * Context object (managed entity) managed object reference URI.
    */
   public String contextObjectUri;
}
