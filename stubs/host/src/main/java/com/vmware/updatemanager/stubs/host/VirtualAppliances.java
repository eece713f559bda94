// Plain stand-in for the integrity server's virtual appliances: their upgrades and the EULAs those carry.
package com.vmware.updatemanager.stubs.host;

import com.vmware.vim.binding.integrity.EulaManager;
import com.vmware.vim.binding.integrity.VirtApplianceInfo;
import com.vmware.vim.binding.integrity.va.UpgradeBaselineSelector;
import com.vmware.vim.binding.integrity.va.UpgradeBaselineSpec;
import com.vmware.vim.binding.integrity.va.VAUpgradeInfo;
import com.vmware.vim.binding.vim.fault.NotFound;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;

/**
 * The VirtApplianceManager: the VMs the seed names as appliances (VM id to what they are) and the
 * appliance upgrades the update source offers; the EulaManager: the EULA of each upgrade, not
 * accepted until accepted (an upgrade without EULA text has none to accept).
 */
final class VirtualAppliances {

   /** The seed's part: appliances by VM id, upgrades and their EULA texts by upgrade key. */
   public static final class Seed {
      public Map<String, VirtApplianceInfo> appliances = Map.of();
      public List<VAUpgradeInfo> upgrades = List.of();
      public Map<Integer, String[]> eulas = Map.of();
   }

   static final String ANY_VENDOR = "any-vendor";
   static final String ANY_PRODUCT = "any-product";

   private final Seed seed;
   final Eulas eulas = new Eulas();

   VirtualAppliances(Seed seed) {
      this.seed = seed == null ? new Seed() : seed;
      this.seed.upgrades.forEach(upgrade -> upgrade.eulaStatus = this.seed.eulas.containsKey(upgrade.key)
            ? EulaManager.EulaStatus.EULA_NOTACCEPTED : EulaManager.EulaStatus.EULA_NOTAPPLICABLE);
   }

   private VAUpgradeInfo upgrade(int key) {
      return seed.upgrades.stream().filter(upgrade -> upgrade.key == key).findFirst()
            .orElseThrow(() -> LocalClient.fault(new NotFound(), "No appliance upgrade " + key + "."));
   }

   /**
    * The keys of the upgrades newer than the appliance (none for another VM) that the baseline's
    * selectors choose: of the selector's vendor and product (or any), the version it names, or
    * all for the latest, none for DontUpgrade.
    */
   int[] upgrades(ManagedObjectReference vm, UpgradeBaselineSpec baseline) {
      VirtApplianceInfo appliance = seed.appliances.get(vm.getValue());
      return appliance == null || baseline.selectors == null ? new int[0] : seed.upgrades.stream()
            .filter(upgrade -> upgrade.productName.equals(appliance.productName) && Scans.compare(upgrade.version, appliance.version) > 0)
            .filter(upgrade -> Arrays.stream(baseline.selectors).anyMatch(selector -> selects(selector, upgrade)))
            .mapToInt(VAUpgradeInfo::getKey).toArray();
   }

   /** Upgrades the appliance to the newest of the upgrades the baseline chooses for it. */
   void install(ManagedObjectReference vm, UpgradeBaselineSpec baseline) {
      IntStream.of(upgrades(vm, baseline)).mapToObj(this::upgrade).map(upgrade -> upgrade.version).max(Scans::compare)
            .ifPresent(version -> seed.appliances.get(vm.getValue()).version = version);
   }

   private static boolean selects(UpgradeBaselineSelector selector, VAUpgradeInfo upgrade) {
      return (ANY_VENDOR.equals(selector.productId.vendorUuid) || selector.productId.vendorUuid.equals(upgrade.productId.vendorUuid))
            && (ANY_PRODUCT.equals(selector.productId.productRid) || selector.productId.productRid.equals(upgrade.productId.productRid))
            && !UpgradeBaselineSelector.UpgradeAction.DontUpgrade.name().equals(selector.action)
            && (!UpgradeBaselineSelector.UpgradeAction.SpecificVersion.name().equals(selector.action) || upgrade.version.equals(selector.version));
   }

   public boolean IsVirtualAppliance(ManagedObjectReference vm) {
      return vm != null && seed.appliances.containsKey(vm.getValue());
   }

   public VirtApplianceInfo[] GetVirtualApplianceInfo(ManagedObjectReference[] vms) {
      return Arrays.stream(vms).map(vm -> Inventory.copy(seed.appliances.get(vm.getValue()))).toArray(VirtApplianceInfo[]::new);
   }

   public VAUpgradeInfo[] getAvailableVAUpgrades() {
      return Inventory.copy(seed.upgrades.toArray(new VAUpgradeInfo[0]));
   }

   public String getAnyVendorUuid() {
      return ANY_VENDOR;
   }

   public String getAnyProductRid() {
      return ANY_PRODUCT;
   }

   /** The EulaManager. */
   final class Eulas {
      public EulaManager.EulaStatus getEulaState(int upgradeKey) {
         return upgrade(upgradeKey).eulaStatus;
      }

      public void setEulaState(int upgradeKey, boolean accept) {
         VAUpgradeInfo upgrade = upgrade(upgradeKey);
         if (upgrade.eulaStatus != EulaManager.EulaStatus.EULA_NOTAPPLICABLE) {
            upgrade.eulaStatus = accept ? EulaManager.EulaStatus.EULA_ACCEPTED : EulaManager.EulaStatus.EULA_NOTACCEPTED;
         }
      }

      public String[] retrieveEulaDetails(int upgradeKey) {
         upgrade(upgradeKey);
         return seed.eulas.getOrDefault(upgradeKey, new String[0]).clone();
      }
   }
}
