// Plain stand-in for the integrity server's FileUploadManager: imports the files its HTTP upload port keeps.
package com.vmware.updatemanager.stubs.host;

import com.vmware.vim.binding.integrity.FileUploadManager;
import com.vmware.vim.binding.integrity.PatchBundleDetail;
import com.vmware.vim.binding.integrity.UpgradePackageDetail;
import com.vmware.vim.binding.integrity.SoftwareUpdateInfo;
import com.vmware.vim.binding.integrity.UpgradeProductManager;
import com.vmware.vim.binding.vim.fault.AlreadyExists;
import com.vmware.vim.binding.vim.fault.NotFound;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fault.InvalidArgument;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

/**
 * An uploaded file (by its file id) holds a JSON descriptor: {"updates": [...]} for a patch file,
 * {"image": {...}} (an upgrade product with its upgradeReleaseKey, build, dateOfRelease and
 * softwarePackages) for an upgrade file. A patch
 * import is an Upload, which answers a session id, then a Confirm of that session, which adds the
 * updates not known yet (by vendor id); an image import (UploadAndConfirm) adds the image.
 */
final class FileUploads {

   /** What an uploaded file declares. */
   public static final class Descriptor {
      public List<SoftwareUpdateInfo> updates;
      public UpgradeProductManager.UpgradeProduct image;
   }

   private final Map<String, byte[]> files;
   private final IntegrityServer.Seed seed;
   private final Patches patches;
   private final UpgradeReleases releases;
   private final Tasks tasks;
   /** Upload session id to the updates its Confirm adds. */
   private final Map<String, List<SoftwareUpdateInfo>> pending = new ConcurrentHashMap<>();

   FileUploads(Map<String, byte[]> files, IntegrityServer.Seed seed, Patches patches, UpgradeReleases releases, Tasks tasks) {
      this.files = files;
      this.seed = seed;
      this.patches = patches;
      this.releases = releases;
      this.tasks = tasks;
   }

   /** Imports at once and returns the finished task, whose result is the FileUploadResponse. */
   public ManagedObjectReference ImportFile(FileUploadManager.FileUploadSpec spec) {
      FileUploadManager.FileUploadResponse response = new FileUploadManager.FileUploadResponse();
      response.sessionId = spec.sessionId;
      if (FileUploadManager.OperationType.Confirm.name().equals(spec.opType)) {
         List<SoftwareUpdateInfo> updates = pending.remove(spec.sessionId);
         if (updates == null) {
            throw LocalClient.fault(new NotFound(), "No upload session " + spec.sessionId + ".");
         }
         patches.add(updates);
      } else if (FileUploadManager.FileFunctionalType.Patch.name().equals(spec.fileFunctionalType)) {
         Descriptor descriptor = descriptor(spec.filePath);
         if (descriptor.updates == null || descriptor.updates.isEmpty()) {
            throw LocalClient.fault(new InvalidArgument(), "The file declares no updates.");
         }
         List<SoftwareUpdateInfo> updates = descriptor.updates.stream()
               .filter(update -> seed.updates.stream().noneMatch(known -> Objects.equals(known.idByVendor, update.idByVendor)))
               .collect(Collectors.toList());
         if (updates.isEmpty()) {
            throw LocalClient.fault(new AlreadyExists(), "The updates of the file are imported already.");
         }
         response.sessionId = UUID.randomUUID().toString();
         pending.put(response.sessionId, updates);
         response.details = new PatchBundleDetail();
         ((PatchBundleDetail) response.details).updates = Inventory.copy(updates.toArray(new SoftwareUpdateInfo[0]));
      } else {
         Descriptor descriptor = descriptor(spec.filePath);
         if (descriptor.image == null || descriptor.image.upgradeReleaseKey == null || descriptor.image.build == null
               || descriptor.image.dateOfRelease == null || descriptor.image.softwarePackages == null) {
            throw LocalClient.fault(new InvalidArgument(), "The file declares no image.");
         }
         releases.add(descriptor.image);
         response.details = new UpgradePackageDetail();
         ((UpgradePackageDetail) response.details).upgrade = Inventory.copy(descriptor.image);
      }
      return tasks.run("Import file", () -> response);
   }

   private Descriptor descriptor(String fileId) {
      byte[] content = fileId == null ? null : files.get(fileId);
      if (content == null) {
         throw LocalClient.fault(new NotFound(), "No uploaded file " + fileId + ".");
      }
      try {
         return Inventory.mapper().readValue(content, Descriptor.class);
      } catch (IOException e) {
         throw LocalClient.fault(new InvalidArgument(), "The file holds no descriptor: " + e.getMessage());
      }
   }
}
