package com.vmware.vum.client.dto;

/**
 * Client UI JSON model to a Java object containing details for some Patch, etc.
 */
public class ShortDetailsModel {
   /**
    * Holds only display text; either field may be null.
    */
   public String name;
   public String description;
}
