/*
 * Public-field record of an id, name and BaselineContent kind for an attachable baseline.
 */
package com.vmware.vum.client.baselines.dto;

import com.vmware.vum.client.BaselineContent;

public class AttachableBaselineModel {

   public String name;

   public int id;

   public BaselineContent content;

   /**
    * Leaves id at 0 and name and content null, for subclasses that fill them.
    */
   public AttachableBaselineModel() {
   }

   public AttachableBaselineModel(int id, String name, BaselineContent content) {
      this.id = id;
      this.name = name;
      this.content = content;
   }
}
