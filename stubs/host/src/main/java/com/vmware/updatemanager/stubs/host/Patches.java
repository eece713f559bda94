// Plain stand-in for the integrity server's update catalogue: search, the update source's downloads and notifications, imported updates.
package com.vmware.updatemanager.stubs.host;

import com.vmware.vim.binding.integrity.NotificationInfo;
import com.vmware.vim.binding.integrity.PatchRecallDetailInfo;
import com.vmware.vim.binding.integrity.SoftwareUpdateInfo;
import com.vmware.vim.binding.integrity.UpdateManager;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Stream;

/**
 * Searches the known updates. The update source is the seed's depot: downloading the update
 * definitions brings in the updates it offers, checking notifications its notifications and the
 * recalls they announce (a recalled update is marked so); each is a task. Imported updates join
 * under new keys.
 */
final class Patches {

   private final IntegrityServer.Seed seed;
   private final Tasks tasks;

   Patches(IntegrityServer.Seed seed, Tasks tasks) {
      this.seed = seed;
      this.tasks = tasks;
      seed.updates = new CopyOnWriteArrayList<>(seed.updates);
      seed.notifications = new CopyOnWriteArrayList<>(seed.notifications);
      seed.recalls = new ConcurrentHashMap<>(seed.recalls);
      seed.recalls.values().forEach(this::markRecalled);
   }

   /** The keys of the updates that meet every criterion given (an empty criterion meets all). */
   int[] search(UpdateManager.SearchSpec spec) {
      return seed.updates.stream().filter(info -> matches(spec, info)
            && (spec.product == null || spec.product.length == 0
                  || info.os != null && Arrays.stream(info.os).anyMatch(os -> in(spec.product, os.displayName)))
            && (spec.searchPhrases == null || Arrays.stream(spec.searchPhrases).anyMatch(phrase
                  -> (info.idByVendor + " " + info.title).toLowerCase().contains(phrase.toLowerCase()))))
            .mapToInt(SoftwareUpdateInfo::getKey).toArray();
   }

   /** Whether the update meets the criteria on vendor, severity, category, target type and release date. */
   static boolean matches(UpdateManager.SearchSpec spec, SoftwareUpdateInfo info) {
      return in(spec.vendor, info.vendor) && in(spec.severity, info.severity)
            && in(spec.hostUpdateCategory, info.hostUpdateCategory) && in(spec.targetType, info.targetType)
            && (spec.startTime == null || !info.releaseDate.before(spec.startTime))
            && (spec.endTime == null || !info.releaseDate.after(spec.endTime));
   }

   private static boolean in(String[] values, String value) {
      return values == null || values.length == 0 || Arrays.asList(values).contains(value);
   }

   ManagedObjectReference download() {
      return tasks.run("Download update definitions", () -> {
         seed.depot.updates.stream().filter(offered -> seed.updates.stream().noneMatch(known -> known.key == offered.key))
               .forEach(seed.updates::add);
         return null;
      });
   }

   ManagedObjectReference checkNotifications() {
      return tasks.run("Check notifications", () -> {
         for (NotificationInfo offered : seed.depot.notifications) {
            if (seed.notifications.stream().noneMatch(known -> known.key == offered.key)) {
               seed.notifications.add(offered);
               PatchRecallDetailInfo recall = seed.depot.recalls.get(offered.key);
               if (recall != null) {
                  seed.recalls.put(offered.key, recall);
                  markRecalled(recall);
               }
            }
         }
         return null;
      });
   }

   private void markRecalled(PatchRecallDetailInfo recall) {
      seed.updates.stream().filter(info -> Arrays.stream(recall.recalledIDs).anyMatch(id -> id == info.key))
            .forEach(info -> info.recalled = true);
   }

   /** Adds the updates under new keys (after those known or offered); a release date defaults to now. */
   synchronized void add(List<SoftwareUpdateInfo> updates) {
      int last = Stream.concat(seed.updates.stream(), seed.depot.updates.stream()).mapToInt(SoftwareUpdateInfo::getKey).max().orElse(0);
      for (SoftwareUpdateInfo update : updates) {
         update.key = ++last;
         update.releaseDate = update.releaseDate != null ? update.releaseDate : Calendar.getInstance();
         seed.updates.add(update);
      }
   }
}
