/*
 * Mutable patch summary whose identity is its numeric id alone.
 */
package com.vmware.vum.client.patches.dto;

import com.vmware.vum.client.UpdateCategory;
import com.vmware.vum.client.UpdateSeverity;

import java.util.Date;

/**
 * Defines patch information.
 */
public class PatchModel {
   
   public String name;
   public String release;
   public UpdateSeverity severity;
   public UpdateCategory category;
   public String type;
   public Date releaseDate;
   public String vendor;
   public int id;
   public String idByVendor;
   public String impact;
   public boolean isRecalled;
   
   @Override
   public boolean equals(Object o) {
      if (this == o) return true;
      // getClass is used rather than instanceof, so a RecalledPatchModel or PatchDetailsModel
      // never equals a plain PatchModel with the same id.
      if (o == null || getClass() != o.getClass()) return false;

      PatchModel that = (PatchModel) o;

      return id == that.id;
   }

   @Override
   public int hashCode() {
      // The id serves as the hash, which keeps it consistent with equals; the id must not change
      // while the object sits in a hash-based collection.
      return id;
   }
}
