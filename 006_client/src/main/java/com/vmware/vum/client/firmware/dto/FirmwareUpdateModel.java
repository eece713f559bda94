package com.vmware.vum.client.firmware.dto;

import java.util.Arrays;
import java.util.Objects;

/**
 * One firmware update of a host or cluster. Equal when name, imported flag and impact match.
 */
public class FirmwareUpdateModel {
   public String name;
   public boolean imported;
   public String[] impact;

   @Override
   public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;

      FirmwareUpdateModel that = (FirmwareUpdateModel) o;

      return imported == that.imported && Objects.equals(name, that.name)
            && Arrays.equals(impact, that.impact);
   }

   @Override
   public int hashCode() {
      return 31 * Objects.hash(name, imported) + Arrays.hashCode(impact);
   }
}
