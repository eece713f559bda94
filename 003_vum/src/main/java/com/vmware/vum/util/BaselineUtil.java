/*
 * Turns update manager baseline and baseline group records into the UI model objects BaselineData,
 * BaselineGroupData and RemediationBaselineData, and classifies baselines by type and target
 * component. The builders fill fields from the record, then add localized descriptions from the
 * EnumDescriptionProvider or VumUtil, and can add per-baseline details. For host upgrade baselines
 * the details come from getUpgradeReleaseFromBaselineSpec, which calls the UpgradeReleaseManager
 * through getUpgradeReleaseTimed and logs calls that are slow or forced to be timed. That wrapper
 * reads the static join point getUpgradeReleaseJoinPoint, which the static initializer sets when
 * the class loads, before any static method can run.
 */
package com.vmware.vum.util;

import com.vmware.vim.binding.integrity.BaselineAttribute;
import com.vmware.vim.binding.integrity.BaselineGroupManager;
import com.vmware.vim.binding.integrity.BaselineInfo;
import com.vmware.vim.binding.integrity.BaselineSpec;
import com.vmware.vim.binding.integrity.HostUpgradeBaselineInfo;
import com.vmware.vim.binding.integrity.HostUpgradeBaselineSpec;
import com.vmware.vim.binding.integrity.SoftwareUpdateInfo;
import com.vmware.vim.binding.integrity.UpdateBaselineInfo;
import com.vmware.vim.binding.integrity.UpgradeProductManager;
import com.vmware.vim.binding.integrity.UpgradeReleaseManager;
import com.vmware.vim.binding.integrity.va.UpgradeBaselineInfo;
import com.vmware.vim.binding.integrity.va.UpgradeBaselineSelector;
import com.vmware.vise.util.ArrayUtil;
import com.vmware.vise.util.StringUtil;
import com.vmware.vum.Utils;
import com.vmware.vum.VumRefUtil;
import com.vmware.vum.aspects.RemoteInvocationTimingAspect;
import com.vmware.vum.client.adapters.updatemanager.EnumDescriptionProvider;
import com.vmware.vum.client.adapters.updatemanager.UpdateManagerService;
import com.vmware.vum.dataservice.impl.BaselinePropertyProviderAdapterImpl;
import com.vmware.vum.dataservice.impl.UpgradesPropertyProviderAdapterImpl;
import com.vmware.vum.model.BaselineData;
import com.vmware.vum.model.BaselineGroupData;
import com.vmware.vum.model.RemediationBaselineData;
import com.vmware.vum.model.baseline.CreateBaselineGroupSpec;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.reflect.Factory;

/**
 * This is a utility for baseline related data and operations.
 */
public final class BaselineUtil
{
   /**
    * Gets all baseline IDs from a baseline group specification.
    * @param groupSpec The baseline group data specification. 
    * @return An array with all baseline IDs from the group
    */
   public static int[] getAllBaselineIds(CreateBaselineGroupSpec groupSpec) {
      // IDs are collected in patch, upgrade, extension order, and duplicates are kept, so an ID
      // listed twice appears twice. For example, patch {1,2}, upgrade null and extension {5} give
      // [1,2,5], because null or empty lists are skipped.
      ArrayList<Integer> allbaselines = new ArrayList<Integer>();

      if (!Utils.isNullOrEmpty(groupSpec.patchBaselines)) {
         for (int id : groupSpec.patchBaselines) {
            allbaselines.add(id);
         }
      }
      if (!Utils.isNullOrEmpty(groupSpec.upgradeBaselines)) {
         for (int id : groupSpec.upgradeBaselines) {
            allbaselines.add(id);
         }
      }
      if (!Utils.isNullOrEmpty(groupSpec.extensionBaselines)) {
         for (int id : groupSpec.extensionBaselines) {
            allbaselines.add(id);
         }
      }

      return Utils.toIntArray(allbaselines);
   }

   /**
    * Creates a BaselineGroupData for a given baseline group.
    * @param baselineGroup
    * @param serverGuid
    * @return BaselineGroupData object
    */
   public static BaselineGroupData newBaselineGroupData(BaselineGroupManager.BaselineGroupInfo baselineGroup,
                                                        String serverGuid)
   {
      BaselineGroupData result = new BaselineGroupData();
      result.name = baselineGroup.name;
      result.description = baselineGroup.description;
      result.type = baselineGroup.targetType;
      result.key = baselineGroup.key;
      // The reference is built from result.key, so the key must be assigned on the line above
      // before this runs.
      result.reference = VumRefUtil.newReference("vum:BaselineGroup", serverGuid, result.key);
      result.owner = baselineGroup.owner;
      return result;
   }

   /**
    * Creates a BaselineData and provides details for the baseline.
    * @param baseline
    * @param serverGuid
    * @param updateManagerService
    * @return BaselineData object
    */
   public static BaselineData newBaselineDataWithDetails(BaselineInfo baseline, String serverGuid, 
                              UpdateManagerService updateManagerService)
   {
      // Details are always requested here, so a host upgrade baseline triggers a remote upgrade
      // release lookup, which throws if the release is missing.
      return newBaselineData(baseline, serverGuid, updateManagerService, true);
   }

   /**
    * Creates a BaselineData for a given baseline and it can provide the details.
    * @param baseline
    * @param serverGuid
    * @param updateManagerService
    * @param includeDetals fill baseline details
    * @return BaselineData object
    */
   public static BaselineData newBaselineData(BaselineInfo baseline, String serverGuid,
                              UpdateManagerService updateManagerService, boolean includeDetals)
   {
      // The constructor fills the core fields from the baseline, and the description lookups below
      // read result.contentType and result.targetType from it.
      BaselineData result = new BaselineData(baseline);
      result.reference = VumRefUtil.newReference("vum:Baseline", serverGuid, baseline.key);

      EnumDescriptionProvider enumDescriptionProvider = updateManagerService.getEnumDescriptionProvider();
      result.contentTypeDescription = enumDescriptionProvider.getContentType(result.contentType);
      result.targetComponentDescription = BaselineUtil.getTargetComponentDescription(baseline);
      result.targetTypeDescription = enumDescriptionProvider.getUpdateTargetType(result.targetType);

      // Details are optional because, for host upgrade baselines, getDetails calls the
      // UpgradeReleaseManager, which can be slow and throws when the release is missing.
      if (includeDetals) {
         result.details = BaselineUtil.getDetails(baseline, updateManagerService.getUpgradeReleaseManager());
      }

      return result;
   }

   /**
    * Creates a special object for remediation.
    * 
    * @param baseline
    * @param vumService
    * @param upgradesPropertyProvider
    * @return RemediationBaselineData object
    */
   public static RemediationBaselineData newBaselineDataForRemediation(BaselineInfo baseline, 
                              UpdateManagerService vumService,
                              UpgradesPropertyProviderAdapterImpl upgradesPropertyProvider)
   {
      RemediationBaselineData result = new RemediationBaselineData();

      result.key = baseline.getKey();
      result.name = baseline.getSpec().getName();
      result.description = baseline.getSpec().getDescription();
      result.baselineType = baseline.getSpec().getAttribute().getType();
      result.targetType = baseline.getSpec().getAttribute().getTargetType();
      // A baseline counts as dynamic when its content type is DYNAMIC or BOTH. A static-only
      // baseline gives false, and a null content type would throw a NullPointerException here.
      result.isDynamic =
         baseline.getContentType().equals(BaselineInfo.ContentType.DYNAMIC.toString()) ||
            baseline.getContentType().equals(BaselineInfo.ContentType.BOTH.toString());
      result.targetComponent = baseline.getSpec().getAttribute().getTargetComponent();
      result.targetComponentDescription = BaselineUtil.getTargetComponentDescription(baseline);
      EnumDescriptionProvider enumDescriptionProvider = vumService.getEnumDescriptionProvider();
      result.contentTypeDescription = enumDescriptionProvider.getContentType(baseline.getContentType());
      result.lastUpdated = baseline.getLastUpdateTime();

      // Only host upgrade specs carry an upgrade release key. The version is resolved through the
      // property provider, and other baseline types leave hostUpgradeVersion unset.
      if (baseline.spec instanceof HostUpgradeBaselineSpec) {
         HostUpgradeBaselineSpec spec = (HostUpgradeBaselineSpec)baseline.getSpec();
         String upgRelKey = spec.getUpgradeReleaseKey();
         UpgradeProductManager.UpgradeProduct upgProduct = upgradesPropertyProvider.getHostUpgradeProduct(vumService, upgRelKey);
         result.hostUpgradeVersion = upgProduct.getVersion();
      }

      return result;
   }

   /**
    * Creates a BaselineGroupData for a given baseline group. It will also create and fill
    * all the BaselineData objects for the baselines from that group.
    * @param bginfo
    * @param baselinePropertyProvider
    * @param serverGuid
    * @return BaselineGroupData 
    * @throws URISyntaxException
    * @throws Exception
    */
   public static BaselineGroupData newBaselineGroupData(BaselineGroupManager.BaselineGroupInfo bginfo,
                                                        BaselinePropertyProviderAdapterImpl baselinePropertyProvider,
                                                        String serverGuid)
                                                        throws URISyntaxException, Exception
   {
      // Shared fields come first, then the group's baseline IDs are resolved through the provider.
      // getTargetTypeDescription throws IllegalArgumentException if the group's target type is not
      // a TargetType constant name.
      BaselineGroupData result = BaselineUtil.newBaselineGroupData(bginfo, serverGuid);
      result.baselines = baselinePropertyProvider.getBaselinesForIDs(serverGuid, bginfo.baseline);
      result.typeDescription = getTargetTypeDescription(result.type);
      return result;
   }

   /**
    * Creates a BaselineGroupData for a given baseline group. The baselines of the group
    * are taken from the given BaselineData objects.
    * @param bginfo
    * @param serverGuid
    * @param allBaselinesData
    * @return BaselineGroupData 
    */
   public static BaselineGroupData newBaselineGroupData(BaselineGroupManager.BaselineGroupInfo bginfo,
                                                        String serverGuid,
                                                        BaselineData[] allBaselinesData)
   {
      // This variant does no lookups and picks the group's baselines out of an array the caller
      // has already loaded.
      BaselineGroupData result = BaselineUtil.newBaselineGroupData(bginfo, serverGuid);
      result.typeDescription = getTargetTypeDescription(result.type);
      // If the group has no baseline IDs, result.baselines is not assigned here.
      if (bginfo.baseline != null && bginfo.baseline.length != 0) {
         final List<BaselineData> baselinesForTheGroup = new ArrayList<BaselineData>(bginfo.baseline.length);
         // The result keeps group order, and each ID takes the first BaselineData with a matching
         // key. IDs with no match are dropped silently, so the result can be shorter than the
         // group. For example, group {3,7} against [7,3,9] gives [3,7]. The cost is the number of
         // IDs times the number of baselines.
         for (int baselineId : bginfo.baseline) {
            for (BaselineData baselineData : ArrayUtil.toSafe(allBaselinesData, BaselineData.class)) {
               if (baselineData.key == baselineId) {
                  baselinesForTheGroup.add(baselineData);
                  break;
               }
            }
         }
         result.baselines = ArrayUtil.toArray(baselinesForTheGroup, BaselineData.class);
      }

      return result;
   }

   /**
    * Gets the UpgradeRelease object represented by this UpgradeBaselineSpec.
    */
   public static UpgradeReleaseManager.UpgradeRelease getUpgradeReleaseFromBaselineSpec(BaselineSpec spec, 
                                        UpgradeReleaseManager upgradeReleaseManager)
   {
      UpgradeReleaseManager.UpgradeRelease upgradeRelease = null;

      // valueOf throws IllegalArgumentException for a name that is not a TargetType constant. A VM
      // spec is rejected, a HOST spec is looked up, and any other target type returns null without
      // a lookup.
      SoftwareUpdateInfo.TargetType targetType = SoftwareUpdateInfo.TargetType.valueOf(spec.attribute.targetType);
      if (SoftwareUpdateInfo.TargetType.VM.equals(targetType)) {
         throw new IllegalArgumentException("BaselineSpec is not for host baseline");
      } else if (SoftwareUpdateInfo.TargetType.HOST.equals(targetType)) {
         // The cast assumes a HOST target type spec is a HostUpgradeBaselineSpec; any other spec
         // class throws ClassCastException.
         String upgRelKey = ((HostUpgradeBaselineSpec)spec).upgradeReleaseKey;
         // The lookup goes through the timing wrapper with the aspect instance, no closure, and
         // the static join point set in the static initializer.
         upgradeRelease = (UpgradeReleaseManager.UpgradeRelease) getUpgradeReleaseTimed(upgradeReleaseManager,
                  upgRelKey, RemoteInvocationTimingAspect.aspectOf(), null, getUpgradeReleaseJoinPoint);
         // A missing release is raised as an error instead of returning null, so getDetails can
         // read displayName without a null check.
         if (upgradeRelease == null) {
            throw new IllegalArgumentException("Missing UpgradeRelease for key = " + upgRelKey);
         }
      }

      return upgradeRelease;
   }

   /**
    * Gets the VA upgrade rule description to show on UI.
    */
   public static String getVaUpgradeRuleText(UpgradeBaselineSelector selector)
   {
      // The prefix becomes "vendor product " with a trailing space only when something was
      // appended. For example, vendor "V" and product "P" give "V P ", product "P" alone gives " P
      // ", and neither gives "".
      StringBuilder vaUpgradeText = new StringBuilder();
      String vendorName = selector.getVendorName();
      if (!StringUtil.isNullOrEmpty(vendorName)) {
         vaUpgradeText.append(vendorName);
      }
      String productName = selector.getProductName();
      if (!StringUtil.isNullOrEmpty(productName)) {
         vaUpgradeText.append(" ").append(productName);
      }
      if (vaUpgradeText.length() > 0) {
         vaUpgradeText.append(" ");
      }

      String vaUpgradeToText;
      // The selector's action string must match an UpgradeAction constant name exactly; otherwise
      // valueOf throws IllegalArgumentException.
      UpgradeBaselineSelector.UpgradeAction upgradeAction =
         Enum.valueOf(UpgradeBaselineSelector.UpgradeAction.class, selector.getAction());
      switch (upgradeAction) {
      case Latest:
         vaUpgradeToText = VumUtil.getLocalizedString("vaUpgradeRule.action.upgradeToLatest");
         break;
      // All three severity-filtered "latest" actions share one localized text.
      case LatestCritical:
      case LatestModerate:
      case LatestImportant:
         vaUpgradeToText = VumUtil.getLocalizedString("vaUpgradeRule.action.upgradeToLatestCritical");
         break;
      case SpecificVersion:
         // For a specific version, the version string itself is shown in place of a localized
         // phrase.
         vaUpgradeToText = selector.getVersion();
         break;
      case DontUpgrade:
         vaUpgradeToText = VumUtil.getLocalizedString("vaUpgradeRule.action.doNotUpgrade");
         break;
      default:
         // Any other constant is shown by its enum name.
         vaUpgradeToText = upgradeAction.toString();
      }

      // The format key receives two arguments: the vendor and product prefix, and the action text.
      return VumUtil.getLocalizedString("vaUpgradeRule.labelFormat", vaUpgradeText.toString(), vaUpgradeToText);
   }

   /**
    * The type is matched against the Extension constant ignoring case. A null baselineInfo returns
    * false, but a null spec or attribute would throw a NullPointerException.
    */
   public static boolean isExtensionBaseline(BaselineInfo baselineInfo) {
      if (baselineInfo != null &&
         baselineInfo.getSpec().getAttribute().getType()
                                              .toString()
                                              .equalsIgnoreCase(BaselineAttribute.BaselineType.Extension.toString())) {
         return true;
      }
      return false;
   }
   
   /**
    * The same check as isExtensionBaseline, made against the Patch constant, ignoring case.
    */
   public static boolean isPatchBaseline(BaselineInfo baselineInfo) {
      if (baselineInfo != null &&
          baselineInfo.getSpec().getAttribute().getType()
                                               .toString()
                                               .equalsIgnoreCase(BaselineAttribute.BaselineType.Patch.toString())) {
         return true;
      }
      return false;
   }

   /**
    * A baseline counts as an upgrade by its info class (UpgradeBaselineInfo or
    * HostUpgradeBaselineInfo) or by a VM hardware or VM tools target component, compared ignoring
    * case.
    */
   public static boolean isUpgradeBaseline(final BaselineInfo baselineInfo) {
      if (baselineInfo == null) {
         return false;
      }
      final String targetComponent = baselineInfo.getSpec().getAttribute().getTargetComponent();
      if (baselineInfo instanceof UpgradeBaselineInfo ||
          baselineInfo instanceof HostUpgradeBaselineInfo ||
          SoftwareUpdateInfo.TargetComponent.VM_HARDWAREVERSION.toString().equalsIgnoreCase(targetComponent) ||
          SoftwareUpdateInfo.TargetComponent.VM_TOOLS.toString().equalsIgnoreCase(targetComponent)) {
         return true;
      }
      return false;
   }

   /**
    * The test uses only the target component, which must be VA_GENERAL ignoring case; the info
    * class is not checked.
    */
   public static boolean isVaUpgradeBaseline(final BaselineInfo baselineInfo) {
      if (baselineInfo == null) {
         return false;
      }
      final String targetComponent = baselineInfo.getSpec().getAttribute().getTargetComponent();
      return
         SoftwareUpdateInfo.TargetComponent.VA_GENERAL.toString().equalsIgnoreCase(targetComponent);
   }

   /**
    * Unlike isUpgradeBaseline, this tests only the info class and ignores the target component.
    */
   public static boolean isHostUpgradeBaseline(BaselineInfo baselineInfo) {
      if (baselineInfo != null) {
         if (baselineInfo instanceof HostUpgradeBaselineInfo) {
            return true;
         }
      }
      return false;
   }

   /**
    * valueOf throws for a name that is not a TargetType constant. Constants other than VM, HOST
    * and VA map to an empty string.
    */
   private static String getTargetTypeDescription(final String targetType) {
      SoftwareUpdateInfo.TargetType targetTypeEnumValue = SoftwareUpdateInfo.TargetType.valueOf(targetType);
      switch (targetTypeEnumValue) {
         case VM:
            return VumUtil.getLocalizedString("baseline.targetType.vm");
         case HOST:
            return VumUtil.getLocalizedString("baseline.targetType.host");
         case VA:
            return VumUtil.getLocalizedString("baseline.targetType.va");
         default:
            return "";
      }
   }

   private static String getTargetComponentDescription(BaselineInfo binfo) {
      
      // Update baselines (patch or extension) are described by baseline type, and all others by
      // target component. The Extension check here compares the exact name, while
      // isExtensionBaseline ignores case.
      if (binfo instanceof UpdateBaselineInfo) {
         final String baselineType = binfo.getSpec().getAttribute().getType();
   
         if (BaselineAttribute.BaselineType.Extension.name()
                  .equals(baselineType)) {
            return VumUtil.getLocalizedString("baseline.targetComponent.type.hostExtension");   
         }
         
         return VumUtil.getLocalizedString("baseline.targetComponent.type.hostPatches");
      } else {
         
         final String targetComponent = binfo.getSpec().getAttribute().getTargetComponent();
         // A target component that is not a TargetComponent constant name throws
         // IllegalArgumentException, and a null one throws a NullPointerException.
         SoftwareUpdateInfo.TargetComponent targetComponentEnumValue =
            SoftwareUpdateInfo.TargetComponent.valueOf(targetComponent);
         switch (targetComponentEnumValue) {
            case HOST_GENERAL:
               return VumUtil.getLocalizedString("baseline.targetComponent.type.hostUpgrade");
            case VM_TOOLS:
               return VumUtil.getLocalizedString("baseline.targetComponent.type.vmTools");
            case VM_HARDWAREVERSION:
               return VumUtil.getLocalizedString("baseline.targetComponent.type.vmHardware");
            case VA_GENERAL:
               return VumUtil.getLocalizedString("baseline.targetComponent.type.vaUpgrade");
            default:
               return "";
         }
      }
   }

   private static String getDetails(BaselineInfo binfo, 
                                    UpgradeReleaseManager upgradeReleaseManager) {
      // Update baselines report their update count as a decimal string, for example 12 gives "12".
      // Host upgrade baselines report the release display name, which needs a remote lookup that
      // throws if the release is missing. Others report a generic localized text.
      if (binfo instanceof UpdateBaselineInfo) {
         return Integer.toString(((UpdateBaselineInfo)binfo).numberOfUpdates);
      } else if (binfo instanceof HostUpgradeBaselineInfo) {
         UpgradeReleaseManager.UpgradeRelease upgradeRelease = getUpgradeReleaseFromBaselineSpec(binfo.spec, upgradeReleaseManager);
         return upgradeRelease.displayName;
      } else {
         return VumUtil.getLocalizedString("baseline.details.generic");
      }
   }

   /**
    * This is the direct manager call with no timing; only getUpgradeReleaseTimed calls it.
    */
   private static final UpgradeReleaseManager.UpgradeRelease getUpgradeReleaseUnadvised(
            final UpgradeReleaseManager manager, final String key) {
      return manager.getUpgradeRelease(key);
   }

   /**
    * Calls getUpgradeRelease and logs the call when it is slow or when timing is forced.
    */
   private static final Object getUpgradeReleaseTimed(
            UpgradeReleaseManager upgradeReleaseManager,
            String releaseKey,
            RemoteInvocationTimingAspect aspectInstance,
            AroundClosure aroundClosure,
            JoinPoint.StaticPart joinPointStaticPart) {
      // Timing is wall-clock time read after the call returns, so an exception from the call
      // propagates and nothing is logged.
      long startTimeMs = System.currentTimeMillis();
      Object result;
      
      AroundClosure closure = aroundClosure;
      result = getUpgradeReleaseUnadvised(upgradeReleaseManager, releaseKey);

      long endTimeMs = System.currentTimeMillis();
      long execTimeMs = endTimeMs - startTimeMs;
      // The threshold is strict: 500 ms logs nothing unless the property is set, and 501 ms logs a
      // warning.
      if (execTimeMs > 500L) {
         // The logged name comes from the static join point's signature, so
         // getUpgradeReleaseJoinPoint must already be set or this throws a NullPointerException.
         java.lang.String name = joinPointStaticPart.getSignature().toShortString();
         String msg = new StringBuilder("Executing ").append(name).append(" took too long: ").append(execTimeMs).append(" ms.").toString();
         RemoteInvocationTimingAspect.ajc$inlineAccessFieldGet$com_vmware_vum_aspects_RemoteInvocationTimingAspect$com_vmware_vum_aspects_RemoteInvocationTimingAspect$_logger().warn(msg);
      } else if (System.getProperty("updatemanager.forceRemoteInvocationTiming") != null) {
         java.lang.String name = joinPointStaticPart.getSignature().toShortString();
         String msg = new StringBuilder("Executing ").append(name).append(" took : ").append(execTimeMs).append(" ms.").toString();
         RemoteInvocationTimingAspect.ajc$inlineAccessFieldGet$com_vmware_vum_aspects_RemoteInvocationTimingAspect$com_vmware_vum_aspects_RemoteInvocationTimingAspect$_logger().info(msg);
      }

      return result;
   }

   /**
    * This describes the getUpgradeRelease call site for log messages. It is assigned once in
    * initJoinPoints and only read afterwards.
    */
   private static JoinPoint.StaticPart getUpgradeReleaseJoinPoint;

   /**
    * Static initialization runs when the class loads, before any static method, so the join point
    * is set before getUpgradeReleaseTimed can read it.
    */
   static
   {
      initJoinPoints();
   }

   private static void initJoinPoints()
   {
      // The Factory is keyed by source file name and class. The static part describes a method
      // call to UpgradeReleaseManager.getUpgradeRelease that takes one String, declares
      // InvalidArgument and returns UpgradeRelease.
      Factory factory = new Factory("BaselineUtil.java", BaselineUtil.class);
      getUpgradeReleaseJoinPoint = factory.makeSJP("method-call", factory.makeMethodSig("601", "getUpgradeRelease", "com.vmware.vim.binding.integrity.UpgradeReleaseManager", "java.lang.String", "arg0", "com.vmware.vim.binding.vmodl.fault.InvalidArgument", "com.vmware.vim.binding.integrity.UpgradeReleaseManager$UpgradeRelease"), 249);
   }

}
