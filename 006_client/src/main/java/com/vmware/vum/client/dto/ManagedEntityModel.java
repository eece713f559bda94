package com.vmware.vum.client.dto;

/**
 * Client UI model to a Host from {@link java.util.List} with hosts
 */
public class ManagedEntityModel {
   /**
    * Public fields with no accessors; unset values stay null.
    */
   public String id;
   public String name;
   public String version;
}
