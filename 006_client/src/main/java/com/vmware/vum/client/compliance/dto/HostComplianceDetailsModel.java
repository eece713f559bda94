package com.vmware.vum.client.compliance.dto;

import com.vmware.vum.client.UpdateCategory;
import com.vmware.vum.client.UpdateSeverity;
import com.vmware.vum.client.UpdateStatus;

import java.util.Objects;

/**
 * One update row of a host's compliance against a baseline. Two rows are the same update when key,
 * vendor id and name match.
 */
public class HostComplianceDetailsModel {
   public int key;
   public String id;
   public String name;
   public UpdateStatus status;
   public UpdateSeverity severity;
   public UpdateCategory category;
   public String release;
   public String impact;

   @Override
   public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;

      HostComplianceDetailsModel that = (HostComplianceDetailsModel) o;

      return key == that.key && Objects.equals(id, that.id) && Objects.equals(name, that.name);
   }

   @Override
   public int hashCode() {
      return Objects.hash(key, id, name);
   }
}
