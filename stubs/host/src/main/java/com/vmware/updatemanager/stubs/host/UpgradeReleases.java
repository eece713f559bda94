// Plain stand-in for the integrity server's upgrade releases (images), seeded from integrity.json, reached through LocalClient.
package com.vmware.updatemanager.stubs.host;

import com.vmware.vim.binding.integrity.HostUpgradeBaselineSpec;
import com.vmware.vim.binding.integrity.UpgradeProductManager;
import com.vmware.vim.binding.integrity.UpgradeReleaseManager;
import com.vmware.vim.binding.integrity.fault.BaselinesAttachedToRelease;
import com.vmware.vim.binding.vim.fault.AlreadyExists;
import com.vmware.vim.binding.vim.fault.NotFound;

import java.util.Arrays;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

/**
 * The UpgradeReleaseManager: the host upgrade releases (images), seeded and imported, each with
 * its product (the UpgradeProductManager's). A release that a baseline upgrades to can't be deleted.
 */
final class UpgradeReleases {

   private final IntegrityServer.Seed seed;
   private final Baselines baselines;
   final Products products = new Products();

   UpgradeReleases(IntegrityServer.Seed seed, Baselines baselines) {
      this.seed = seed;
      this.baselines = baselines;
      seed.releases = new CopyOnWriteArrayList<>(seed.releases);
      seed.products = new CopyOnWriteArrayList<>(seed.products);
   }

   /** Adds an imported image: its product and a release of the product's release key. */
   synchronized void add(UpgradeProductManager.UpgradeProduct product) {
      if (seed.releases.stream().anyMatch(release -> release.key.equals(product.upgradeReleaseKey))) {
         throw LocalClient.fault(new AlreadyExists(), "The upgrade release " + product.upgradeReleaseKey + " is imported already.");
      }
      UpgradeReleaseManager.UpgradeRelease release = new UpgradeReleaseManager.UpgradeRelease();
      release.key = product.upgradeReleaseKey;
      release.displayName = product.name + " " + product.version + " (build " + product.build + ")";
      seed.products.add(product);
      seed.releases.add(release);
   }

   public UpgradeReleaseManager.UpgradeRelease[] getAvailableReleases() {
      return Inventory.copy(seed.releases.toArray(new UpgradeReleaseManager.UpgradeRelease[0]));
   }

   public synchronized void deleteRelease(String key) {
      getUpgradeRelease(key);
      String users = Arrays.stream(baselines.manager.getBaseline()).filter(baseline -> baseline.spec instanceof HostUpgradeBaselineSpec
            && key.equals(((HostUpgradeBaselineSpec) baseline.spec).upgradeReleaseKey)).map(baseline -> baseline.spec.name)
            .collect(Collectors.joining(", "));
      if (!users.isEmpty()) {
         throw LocalClient.fault(new BaselinesAttachedToRelease(), "The upgrade release " + key + " is used by baselines: " + users);
      }
      seed.releases.removeIf(release -> key.equals(release.key));
      seed.products.removeIf(product -> key.equals(product.upgradeReleaseKey));
   }

   public UpgradeProductManager.UpgradeProduct[] upgradeProductsForRelease(String key) {
      return Inventory.copy(seed.products.stream().filter(product -> key.equals(product.upgradeReleaseKey))
            .toArray(UpgradeProductManager.UpgradeProduct[]::new));
   }

   public UpgradeReleaseManager.UpgradeRelease getUpgradeRelease(String key) {
      return seed.releases.stream().filter(release -> release.key.equals(key)).findFirst().map(Inventory::copy)
            .orElseThrow(() -> LocalClient.fault(new NotFound(), "No upgrade release " + key + "."));
   }

   /** The UpgradeProductManager. */
   final class Products {
      public UpgradeProductManager.UpgradeProduct[] getAvailableProduct() {
         return Inventory.copy(seed.products.toArray(new UpgradeProductManager.UpgradeProduct[0]));
      }
   }
}
