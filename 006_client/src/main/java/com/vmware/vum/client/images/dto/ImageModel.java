/*
 * Mutable holder for one image's identity, vendor, product and release data and the packages it
 * bundles; every field is public and stays null until set.
 */
package com.vmware.vum.client.images.dto;

import java.util.Date;
import java.util.List;

/**
 * Defines a model that represents image information.
 */
public class ImageModel {
   public List<SoftwarePackageModel> packages;
   public String vendor;
   public String product;
   public String name;
   public String key;
   public String build;
   public Date creationDate;
   public String acceptanceLevel;
   public String version;
}
