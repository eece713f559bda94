/*
 * Helper methods that load upgrade products and virtual appliance information from Update Manager
 * and filter or match them. Each remote call goes through a private timing wrapper that runs the
 * call, measures its wall-clock time and logs slow or forced timings. The wrappers read static
 * join point fields that the static initializer fills before any public method can run.
 * Release-key lookup feeds the single-product lookup, while version matching and appliance mapping
 * work on their own.
 */
package com.vmware.vum.util;

import com.vmware.vim.binding.integrity.PlatformInfo;
import com.vmware.vim.binding.integrity.UpgradeProductManager;
import com.vmware.vim.binding.integrity.UpgradeProductManager.UpgradeProduct;
import com.vmware.vim.binding.integrity.VirtApplianceInfo;
import com.vmware.vim.binding.integrity.VirtApplianceManager;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.util.ArrayUtil;
import com.vmware.vise.util.StringUtil;
import com.vmware.vum.Utils;
import com.vmware.vum.aspects.RemoteInvocationTimingAspect;
import com.vmware.vum.client.adapters.updatemanager.UpdateManagerService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

/**
 * Helper methods for retrieving information regarding upgrades.
 */
public class UpgradesUtil {

   /**
    * Get all upgrades from VUM for the specified release keys.
    *
    * @param vumService the client to the UM and UM Agent server.
    * @param releaseKeys the release keys to get upgrades for.
    * @return the upgrade products for the specified release keys.
    * @throws Exception when the upgrades cannot be loaded.
    */
   public static List<UpgradeProduct> getUpgradesForReleaseKeys(
         final UpdateManagerService vumService, final Object[] releaseKeys)
         throws Exception {
      // Fetches every available product once and filters locally, so each call costs one remote
      // round trip whatever the number of keys.
      UpgradeProductManager upgradesMgr = vumService
            .getUpgradeProductManager();
      // Goes through the timing wrapper rather than calling the manager directly, so a slow fetch
      // is logged under the remote method's signature; any exception from the server propagates to
      // the caller.
      UpgradeProduct[] allUpgrades = (UpgradeProduct[]) getAvailableProductWithTiming(
            upgradesMgr, RemoteInvocationTimingAspect.aspectOf(), null,
            getAvailableProductJoinPoint);
      List<UpgradeProduct> result = new ArrayList<UpgradeProduct>();
      String[] keys = Utils.convertObjectArrayToStringArray(releaseKeys);
      // The result keeps the server's product order, not the order of the given keys.
      for (UpgradeProduct upgradeProduct : allUpgrades) {
         for (String key : keys) {
            if (key.equals(upgradeProduct.upgradeReleaseKey)) {
               result.add(upgradeProduct);
               // Stops at the first matching key, so duplicate keys never add the same product
               // twice.
               break;
            }
         }
      }
      return result;
   }


   /**
    * Get a certain upgrade product for a specified release key.
    *
    * @param vumService the client to the UM and UM Agent server.
    * @param releaseKey the key to search for.
    * @return the found upgrade product for the release key or null if not found.
    * @throws Exception when the upgrades cannot be loaded.
    */
   public static UpgradeProduct getUpgradeProductForRelease(
         final UpdateManagerService vumService, final String releaseKey)
         throws Exception {
      List<UpgradeProduct> upgrades = getUpgradesForReleaseKeys(vumService,
            new Object[] { releaseKey });
      // With several products sharing the key, the first in server order wins.
      if (!upgrades.isEmpty()) {
         return upgrades.get(0);
      }
      return null;
   }

   /**
    * Check whether platform version matches upgrade version. A '*' in the
    * platform version matches any sequence of characters.
    *
    * @param hostPlatformInfo
    *           the platform info to compare
    * @param upgrade
    *           the upgrade product
    * @return true if version matches, false - otherwise
    */
   public static boolean platformVersionMatchesUpgrade(
         PlatformInfo hostPlatformInfo, UpgradeProduct upgrade) {
      String platformVersion = hostPlatformInfo.getVersion();
      String upgradeVersion = upgrade.getVersion();
      // Dots are escaped and '*' becomes '.*'; for example platform "5.5.*" gives "5\.5\..*",
      // which matches "5.5.1" but not "5.50".
      String regex = platformVersion.replace(".", "\\.").replace("*", ".*");
      // String.matches needs the whole version to match, so platform "6.0" matches only exactly
      // "6.0".
      return upgradeVersion.matches(regex);
   }

   /**
    * Get a mapping between each Virtual Appliance and its VA Info.
    *
    * @param virtualAppliances a set of pending VA recommedations
    *
    * @param vumService the client to the UM and UM Agent server.
    * @return the mapping between the VM that contains the VA and its Virtual Appliance Info.
    */
   public static Map<ManagedObjectReference, VirtApplianceInfo> getVaAffiliation(
         Set<ManagedObjectReference> virtualAppliances,
         final UpdateManagerService vumService) {
      Map<ManagedObjectReference, VirtApplianceInfo> result = new HashMap<ManagedObjectReference, VirtApplianceInfo>();
      // Returns an empty map without contacting the server when there is nothing to look up.
      if(virtualAppliances.size() == 0) {
         return result;
      }
      // Fixing the order in an array lets the reply be paired with the request by index.
      ManagedObjectReference[] vms = ArrayUtil.toArray(virtualAppliances, ManagedObjectReference.class);
      VirtApplianceInfo[] applianceInfos = (VirtApplianceInfo[]) getVirtualApplianceInfoWithTiming(
            vumService.getVirtualApplianceManager(), vms,
            RemoteInvocationTimingAspect.aspectOf(), null,
            getVirtualApplianceInfoJoinPoint);

      // Relies on the server returning one info per VM, in request order; a shorter reply would
      // throw ArrayIndexOutOfBoundsException here.
      for (int i = 0; i < vms.length; i++) {
         ManagedObjectReference vm = vms[i];
         VirtApplianceInfo vaInfo = applianceInfos[i];
         // VMs whose info has a null or empty version are left out of the map, so callers only see
         // VMs reported with a version.
         if (!StringUtil.isNullOrEmpty(vaInfo.version)) {
            result.put(vm, vaInfo);
         }
      }
      return result;
   }

   static {
      // Fills both join point fields; the timing wrappers call getSignature() on them and would
      // throw NullPointerException if this had not run first.
      ajc$preClinit();
   }

   /**
    * The actual remote call, kept apart so the wrapper can time exactly this call.
    */
   private static final UpgradeProduct[] getAvailableProductInternal(final UpgradeProductManager manager) {
      return manager.getAvailableProduct();
   }

   /**
    * Takes wall-clock times before and after the call; at 501 ms or more it logs a warning,
    * otherwise it logs at info level only when the updatemanager.forceRemoteInvocationTiming
    * system property is set to any value. Nothing is logged if the call throws.
    */
   private static final Object getAvailableProductWithTiming(final UpgradeProductManager manager, final RemoteInvocationTimingAspect RemoteInvocationTimingAspect, AroundClosure ajc$aroundClosure, JoinPoint.StaticPart thisJoinPoint) {
      // The short signature string names the remote method in the log messages.
      final String methodName = thisJoinPoint.getSignature().toShortString();
      final long startTimeMs = System.currentTimeMillis();
      AroundClosure ajc$aroundClosure1 = ajc$aroundClosure;
      Object ajc$result = getAvailableProductInternal(manager);
      final long endTimeMs = System.currentTimeMillis();
      final long execTimeMs = endTimeMs - startTimeMs;
      // Warn about slow remote calls
      if (execTimeMs > 500) {
         com.vmware.vum.aspects.RemoteInvocationTimingAspect.ajc$inlineAccessFieldGet$com_vmware_vum_aspects_RemoteInvocationTimingAspect$com_vmware_vum_aspects_RemoteInvocationTimingAspect$_logger().warn("Executing " + methodName + " took too long: " + execTimeMs + " ms.");
      } else if (System.getProperty("updatemanager.forceRemoteInvocationTiming") != null) {
         // Log the timing when forced by the system property
         com.vmware.vum.aspects.RemoteInvocationTimingAspect.ajc$inlineAccessFieldGet$com_vmware_vum_aspects_RemoteInvocationTimingAspect$com_vmware_vum_aspects_RemoteInvocationTimingAspect$_logger().info("Executing " + methodName + " took : " + execTimeMs + " ms.");
      }
      // Returns Object, so callers must cast to the manager's array type.
      return ajc$result;
   }

   /**
    * Describes the getAvailableProduct call; assigned once during class initialization.
    */
   private static JoinPoint.StaticPart getAvailableProductJoinPoint;
   /**
    * The remote appliance lookup, separated out so its wrapper times only this call.
    */
   private static final VirtApplianceInfo[] getVirtualApplianceInfoInternal(final VirtApplianceManager manager, ManagedObjectReference[] vms) {
      return manager.GetVirtualApplianceInfo(vms);
   }

   /**
    * Same timing and logging rules as the product wrapper, with the VM array passed straight
    * through to the server.
    */
   private static final Object getVirtualApplianceInfoWithTiming(final VirtApplianceManager manager, ManagedObjectReference[] vms, final RemoteInvocationTimingAspect RemoteInvocationTimingAspect, AroundClosure ajc$aroundClosure, JoinPoint.StaticPart thisJoinPoint) {
      final String methodName = thisJoinPoint.getSignature().toShortString();
      final long startTimeMs = System.currentTimeMillis();
      AroundClosure ajc$aroundClosure1 = ajc$aroundClosure;
      Object ajc$result = getVirtualApplianceInfoInternal(manager, vms);
      final long endTimeMs = System.currentTimeMillis();
      final long execTimeMs = endTimeMs - startTimeMs;
      // Warn about slow remote calls
      if (execTimeMs > 500) {
         com.vmware.vum.aspects.RemoteInvocationTimingAspect.ajc$inlineAccessFieldGet$com_vmware_vum_aspects_RemoteInvocationTimingAspect$com_vmware_vum_aspects_RemoteInvocationTimingAspect$_logger().warn("Executing " + methodName + " took too long: " + execTimeMs + " ms.");
      } else if (System.getProperty("updatemanager.forceRemoteInvocationTiming") != null) {
         // Log the timing when forced by the system property
         com.vmware.vum.aspects.RemoteInvocationTimingAspect.ajc$inlineAccessFieldGet$com_vmware_vum_aspects_RemoteInvocationTimingAspect$com_vmware_vum_aspects_RemoteInvocationTimingAspect$_logger().info("Executing " + methodName + " took : " + execTimeMs + " ms.");
      }
      return ajc$result;
   }

   /**
    * Describes the GetVirtualApplianceInfo call; assigned once during class initialization.
    */
   private static JoinPoint.StaticPart getVirtualApplianceInfoJoinPoint;
   private static void ajc$preClinit() {
      // The factory builds the static join point descriptors whose signatures name the remote
      // methods in the timing logs.
      org.aspectj.runtime.reflect.Factory factory = new org.aspectj.runtime.reflect.Factory("UpgradesUtil.java", UpgradesUtil.class);
      // Descriptor for the no-argument call that returns the UpgradeProduct array.
      getAvailableProductJoinPoint = factory.makeSJP("method-call", factory.makeMethodSig("401", "getAvailableProduct", "com.vmware.vim.binding.integrity.UpgradeProductManager", "", "", "", "[Lcom.vmware.vim.binding.integrity.UpgradeProductManager$UpgradeProduct;"), 34);
      // Descriptor for the call that takes a ManagedObjectReference array and returns a
      // VirtApplianceInfo array.
      getVirtualApplianceInfoJoinPoint = factory.makeSJP("method-call", factory.makeMethodSig("401", "GetVirtualApplianceInfo", "com.vmware.vim.binding.integrity.VirtApplianceManager", "[Lcom.vmware.vim.binding.vmodl.ManagedObjectReference;", "arg0", "", "[Lcom.vmware.vim.binding.integrity.VirtApplianceInfo;"), 97);
   }

}
