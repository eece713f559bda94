/*
 * Immutable holder of an update key, target type and bundle type; values are set once in the
 * constructor and only read through getters.
 */
package com.vmware.vum.client.baselines;

/**
  value object for software update settings data
 */
public class SoftwareUpdateModel {

   private int updateKey;
   private String targetType;
   private String bundleType;

   /**
    * Assigns each argument to its same-named field without checks, so null strings are stored as
    * given.
    */
   public SoftwareUpdateModel (int updateKey, String targetType, String bundleType) {
      this.bundleType = bundleType;
      this.targetType = targetType;
      this.updateKey = updateKey;
   }

   public int getUpdateKey() {
      return updateKey;
   }

   public String getTargetType() {
      return targetType;
   }

   public String getBundleType() {
      return bundleType;
   }

}
