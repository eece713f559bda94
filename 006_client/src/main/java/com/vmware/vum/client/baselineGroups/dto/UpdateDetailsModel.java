/*
 * A patch model extended with a baseline name, built by copying a PatchModel.
 */
package com.vmware.vum.client.baselineGroups.dto;

import com.vmware.vum.client.patches.dto.PatchModel;

public class UpdateDetailsModel extends PatchModel {

   public String baselineName;
   
   /**
    * Copies the listed patch fields; baselineName stays null until set, and any PatchModel field
    * not copied keeps its default.
    */
   public UpdateDetailsModel (PatchModel model) {
      this.name = model.name;
      this.idByVendor = model.idByVendor;
      this.id = model.id;
      this.release = model.release;
      this.severity = model.severity;
      this.category = model.category;
      this.releaseDate = model.releaseDate;
      this.type = model.type;
      this.vendor = model.vendor;
      this.impact = model.impact;
      this.isRecalled = model.isRecalled;
   }
}
