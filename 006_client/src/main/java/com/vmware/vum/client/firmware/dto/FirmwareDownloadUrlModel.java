package com.vmware.vum.client.firmware.dto;

import java.util.Objects;

/**
 * Name of a firmware update and the address it is downloaded from. Equal when both match.
 */
public class FirmwareDownloadUrlModel {
   public String name;
   public String downloadUrl;

   public FirmwareDownloadUrlModel() {
   }

   public FirmwareDownloadUrlModel(String name, String downloadUrl) {
      this.name = name;
      this.downloadUrl = downloadUrl;
   }

   @Override
   public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;

      FirmwareDownloadUrlModel that = (FirmwareDownloadUrlModel) o;

      return Objects.equals(name, that.name) && Objects.equals(downloadUrl, that.downloadUrl);
   }

   @Override
   public int hashCode() {
      return Objects.hash(name, downloadUrl);
   }
}
