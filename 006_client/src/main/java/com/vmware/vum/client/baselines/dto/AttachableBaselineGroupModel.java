/*
 * Attachable entry for a baseline group, taking only id and name.
 */
package com.vmware.vum.client.baselines.dto;

import com.vmware.vum.client.BaselineContent;

public class AttachableBaselineGroupModel extends AttachableBaselineModel {

   /**
    * Uses the superclass no-arg constructor, then always fixes content to BaselineContent.GROUP.
    */
   public AttachableBaselineGroupModel(int id, String name) {
      this.id = id;
      this.name = name;
      this.content = BaselineContent.GROUP;
   }
}
