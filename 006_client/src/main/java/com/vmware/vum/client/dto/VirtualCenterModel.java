package com.vmware.vum.client.dto;

/**
 * Client UI model to a Virtual Center from {@link java.util.List} with Virtual Centers
 */
public class VirtualCenterModel {
   /**
    * The isSupported flag defaults to false until set.
    */
   public String id;
   public String name;
   public String nodeId;
   public boolean isSupported;
}
