/*
 * Name and description of an image baseline, together with its image.
 */
package com.vmware.vum.client.baselineGroups.dto;

import com.vmware.vum.client.images.dto.ImageModel;

public class ImageBaselineDetailsModel {

   public String name;
   public String description;
   public ImageModel image;
   
}
