package com.vmware.vum.client.util;

import com.vmware.vim.binding.integrity.BaselineAttribute;
import com.vmware.vim.binding.integrity.BaselineComplianceStatus.Status;
import com.vmware.vim.binding.integrity.BaselineGroupManager.BaselineGroupInfo;
import com.vmware.vim.binding.integrity.BaselineInfo;
import com.vmware.vim.binding.integrity.BaselineManager;
import com.vmware.vim.binding.integrity.PlatformInfo;
import com.vmware.vim.binding.integrity.SoftwareUpdateInfo;
import com.vmware.vim.binding.integrity.SoftwareUpdateInfo.TargetType;
import com.vmware.vim.binding.integrity.UpdateBaselineInfo;
import com.vmware.vum.client.BaselineComplianceStatus;
import com.vmware.vum.client.BaselineContent;
import com.vmware.vum.client.BaselineType;
import com.vmware.vum.client.api.updates.UpdateCategoryConverter;
import com.vmware.vum.client.api.updates.UpdateSeverityConverter;
import com.vmware.vum.client.baselines.dto.BaselineAssignmentModel;
import com.vmware.vum.client.baselines.dto.BaselineModel;
import com.vmware.vum.client.patches.dto.PatchModel;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Set;
import java.util.TreeSet;

/**
 * This class contains some VUM API utils. This class can only have 'static' methods.
 */
public final class VumApiUtil {
   /**
    * Baselines whose spec owner equals this string are classed as FIRMWARE before any other
    * content test.
    */
   public static final String FIRMWARE_OWNER = "com.vmware.vsan.fw";
   public static final String HOST_VERSION_PROPERTY = "config.product.version";

   private static final String VSAN_OWNER = "com.vmware.vsan";
   private static final String COMMA = ", ";

   /**
    * Private constructor so that this class cannot be instantiated
    */
   private VumApiUtil() {}

   /**
    * Creates a new Baseline assignment model
    *
    * @param baselineInfo Baseline info
    * @param baselineKeys Keys of baselines that can be added to an object
    * @return New baseline assignment model
    */
   public static BaselineAssignmentModel newBaselineAssignmentModel(
                        BaselineInfo baselineInfo, int[] baselineKeys) {

      final BaselineAssignmentModel model = new BaselineAssignmentModel();

      // Needs a non-null baselineInfo with a non-null spec.
      model.name = baselineInfo.getSpec().getName();
      model.type = VumApiUtil.getBaselineType(baselineInfo);
      model.content = VumApiUtil.getBaselineContent(baselineInfo);
      // A null or empty key array counts as not assigned.
      model.assigned = isAssigned(baselineInfo, baselineKeys);
      model.contentVersions = getBaselineContentVersions(baselineInfo);
      model.id = baselineInfo.getKey();

      // With no update time, lastModified keeps the model's default.
      if (baselineInfo.lastUpdateTime != null) {
         model.lastModified = baselineInfo.lastUpdateTime.getTime();
      }

      return model;
   }

   /**
    * Detect whether the Baseline is assigned to object or not
    *
    * @param baselineInfo - baseline object
    * @param baselineKeys - assigned baseline keys
    * @return <code>true</code> if it's assigned, <code>false</code> otherwise
    */
   private static boolean isAssigned(BaselineInfo baselineInfo, int[] baselineKeys) {
      if (baselineKeys == null || baselineKeys.length == 0) {
         return false;
      }
      for (int baselineKey : baselineKeys) {
         if (baselineKey == baselineInfo.getKey()) {
            return true;
         }
      }
      return false;
   }

   /**
    * Creates a new PatchModel instance
    *
    * @param softwareUpdateInfo source info
    * @return newly created PatchModel
    */
   public static PatchModel createPatchModel(SoftwareUpdateInfo softwareUpdateInfo) {
      final PatchModel patchModel = new PatchModel();
      copyValues(softwareUpdateInfo, patchModel);
      return patchModel;
   }

   /**
    * Copies values from SoftwareUpdateInfo to PatchModel
    *
    * @param softwareUpdateInfo source
    * @param patchModel target
    */
   public static void copyValues(SoftwareUpdateInfo softwareUpdateInfo, PatchModel patchModel) {
      patchModel.name = softwareUpdateInfo.title;
      patchModel.idByVendor = softwareUpdateInfo.idByVendor;
      patchModel.severity = UpdateSeverityConverter.convert(softwareUpdateInfo.severity);
      patchModel.category = UpdateCategoryConverter.convert(softwareUpdateInfo.hostUpdateCategory);
      // A null release date leaves releaseDate unset rather than failing.
      if (softwareUpdateInfo.releaseDate != null) {
         patchModel.releaseDate = softwareUpdateInfo.releaseDate.getTime();
      }
      
      patchModel.type = softwareUpdateInfo.bundleType;
      patchModel.vendor = softwareUpdateInfo.vendor;
      patchModel.id = softwareUpdateInfo.key;
      patchModel.release = getReleases(softwareUpdateInfo);
      // Impact entries are joined with ", ", so {"reboot", "maintenanceMode"} becomes "reboot,
      // maintenanceMode"; a null array leaves impact unset.
      if (softwareUpdateInfo.installationImpact != null) {
         patchModel.impact = String.join(COMMA, softwareUpdateInfo.installationImpact);
      }
      // A missing recalled flag is read as not recalled.
      patchModel.isRecalled =
               softwareUpdateInfo.recalled != null ? softwareUpdateInfo.recalled.booleanValue() : false;
   }

   /**
    * Returns BaselineComplianceStatus enum value that corresponds to API
    * BaselineManager.BaselineComplianceStatus value
    *
    * @param complianceStatus - API status
    * @return compliance status to return for given object
    */
   public static BaselineComplianceStatus getBaselineCompliance(
                        final String complianceStatus) {
      // Enum valueOf throws IllegalArgumentException for a name that is not a Status constant and
      // NullPointerException for null.
      final Status complianceStatusEnum =
               Status.valueOf(complianceStatus);

      switch (complianceStatusEnum) {
         case Compliant:
            return BaselineComplianceStatus.COMPLIANT;
         case NotCompliant:
            return BaselineComplianceStatus.NON_COMPLIANT;
         case Incompatible:
            return BaselineComplianceStatus.INCOMPATIBLE;
         case Unknown:
            return BaselineComplianceStatus.UNKNOWN;
         default:
            // Reached for any Status constant not listed above.
            throw new IllegalArgumentException("Unsupported enum value");
      }
   }

   /**
    * Get BaselineType for a given Baseline.
    *
    * @param baselineInfo - Baseline
    * @return BaselineType
    */
   public static BaselineType getBaselineType(final BaselineInfo baselineInfo) {
      // A built-in baseline is PREDEFINED whatever its owner.
      if (baselineInfo.builtin) {
         return BaselineType.PREDEFINED;
      } else {
         return getBaselineType(baselineInfo.spec.owner);
      }
   }

   /**
    * Get BaselineType for a given BaselineGroup.
    *
    * @param baselineGroupInfo - BaselineGroup
    * @return BaselineType
    */
   public static BaselineType getBaselineType(final BaselineGroupInfo baselineGroupInfo) {
      return getBaselineType(baselineGroupInfo.owner);
   }

   /**
    * Get BaselineType for a given owner.
    *
    * @param owner - owner
    * @return BaselineType
    */
   private static BaselineType getBaselineType(final String owner) {
      // Only a null or whitespace-only owner gives CUSTOM; any other owner, including the firmware
      // and vSAN owners, gives RECOMMENDATION.
      if (owner == null || owner.trim().isEmpty()) {
         return BaselineType.CUSTOM;
      } else {
         return BaselineType.RECOMMENDATION;
      }
   }

   /**
    * Get content versions for a given Baseline.
    * NOTE: currently not supported
    *
    * @param baselineInfo - Baseline
    * @return an empty array
    */
   public static String[] getBaselineContentVersions(final BaselineInfo baselineInfo) {
      // A new empty array on every call, so callers never share it.
      return new String[0];
   }

   /**
    * Get content versions for a given BaselineGroup.
    * NOTE: currently not supported
    *
    * @param baselineGroupInfo - BaselineGroup
    * @return an empty array
    */
   public static String[] getBaselineContentVersions(final BaselineGroupInfo baselineGroupInfo) {
      return new String[0];
   }
   
   /**
    * Get content for a given Baseline.
    *
    * @param baselineInfo - Baseline
    * @return content
    */
   public static BaselineContent getBaselineContent(final BaselineInfo baselineInfo) {
      // The firmware test comes first, so a firmware-owned UpdateBaselineInfo reports FIRMWARE,
      // never PATCH or EXTENSION.
      if (baselineInfo.spec != null && FIRMWARE_OWNER.equals(baselineInfo.spec.owner)) {
         return BaselineContent.FIRMWARE;
      } else if (baselineInfo instanceof UpdateBaselineInfo) {
         // Throws if the attribute type is not a BaselineAttribute.BaselineType name.
         final BaselineAttribute.BaselineType baselineType =
                  BaselineAttribute.BaselineType.valueOf(baselineInfo.spec.attribute.type);

         if (baselineType == BaselineAttribute.BaselineType.Patch) {
            return BaselineContent.PATCH;
         } else {
            // Every update baseline type other than Patch is treated as an extension.
            return BaselineContent.EXTENSION;
         }
      } else if (isHostBaseline(baselineInfo)) {
         return BaselineContent.IMAGE;
      } else {
         return BaselineContent.OTHER;
      }
   }

   /**
    * Return true if supplied baseline a software update baseline.
    *
    * @return is baseline an software update.
    */
   public static boolean isUpdateBaseline(final BaselineInfo baselineInfo) {
      // A firmware-owned update baseline returns false here, because its content is FIRMWARE.
      final BaselineContent content = getBaselineContent(baselineInfo);
      return BaselineContent.PATCH.equals(content) || BaselineContent.EXTENSION.equals(content);
   }

   /**
    * Return true if baseline should be applied to hosts.
    *
    * @return is baseline for hosts.
    */
   public static boolean isHostBaseline(final BaselineInfo baseline) {
      // Throws if the target type string is null or not a TargetType name.
      final TargetType targetType =
               TargetType.valueOf(baseline.spec.attribute.targetType);

      return targetType == TargetType.HOST;
   }

   /**
    * Return true if baseline group should be applied to hosts.
    *
    * @return is baseline group for hosts.
    */
   public static boolean isHostBaselineGroup(final BaselineGroupInfo baselineGroup) {
      final TargetType targetType = TargetType.valueOf(baselineGroup.targetType);
      return targetType == TargetType.HOST;
   }

   /**
    * Checks if this Baseline is Firmware Baseline
    *
    * @param baseline Baseline
    * @return <code>true</code> if this Baseline is Firmware Baseline
    */
   public static boolean isFirmwareBaseline(final BaselineModel baseline) {
      return BaselineContent.FIRMWARE.equals(baseline.content);
   }

   /**
    * Checks if this Baseline is Firmware Baseline
    *
    * @param baseline Baseline
    * @return <code>true</code> if this Baseline is Firmware Baseline
    */
   public static boolean isFirmwareBaseline(final BaselineInfo baseline) {
      // Same owner test as getBaselineContent, so both agree on what firmware means; a null spec
      // gives false.
      return (baseline.spec != null) && FIRMWARE_OWNER.equals(baseline.spec.owner);
   }

   /**
    * Checks if this Baseline Group is VSAN Baseline Group or not
    *
    * @param baselineGroup Baseline Group
    * @return <code>true</code> if this Baseline Group is VSAN Baseline Group
    */
   public static boolean isVsanBaselineGroup(BaselineGroupInfo baselineGroup) {
      // A null group gives false.
      return baselineGroup != null && VSAN_OWNER.equals(baselineGroup.owner);
   }

   /**
    * Checks if this Baseline Group contains Firmware Baseline or not
    *
    * @param baselineGroupInfo Baseline Group
    * @param baselineManager BaselineManager instance
    * @return <code>true</code> if this Baseline Group contains Firmware Baseline
    */
   public static boolean containsFirmwareBaseline(final BaselineGroupInfo baselineGroupInfo,
                                                  final BaselineManager baselineManager) {
      boolean containsFirmwareBaseline = false;

      // Skips the server call when the group lists no baselines.
      if (baselineGroupInfo.baseline != null && baselineGroupInfo.baseline.length != 0) {
         final BaselineInfo[] baselines = baselineManager.get(baselineGroupInfo.baseline);
         // A null result from the manager is treated as no firmware baseline.
         containsFirmwareBaseline = (baselines != null) && containsFirmwareBaseline(baselines);
      }
      return containsFirmwareBaseline;
   }

   /**
    * Checks if this Baselines contain Firmware Baseline or not
    *
    * @param baselines Baselines 
    * @return <code>true</code> if given baselines contain Firmware Baseline
    */
   public static boolean containsFirmwareBaseline(final BaselineInfo... baselines) {
      // Stops at the first firmware baseline; an empty argument list gives false.
      return Arrays.stream(baselines).filter(VumApiUtil::isFirmwareBaseline).findFirst().isPresent();
   }

   /**
    * Get list of releases of an update.
    *
    * @param softwareUpdateInfo - update information
    * @return String with comma delimited platform versions.
    */
   public static String getReleases(SoftwareUpdateInfo softwareUpdateInfo) {
      // TreeSet drops duplicates and sorts as text, so "6.7.0", "6.5.0", "6.7.0" gives "6.5.0,
      // 6.7.0", and "10.0" sorts before "6.5".
      final Set<String> versions = new TreeSet<>();
      if (softwareUpdateInfo.os == null) {
         // No platforms, or only platforms without a version, give an empty string.
         return "";
      }
      for (final PlatformInfo platformInfo : softwareUpdateInfo.os) {
         if (platformInfo.version != null) {
            versions.add(platformInfo.version);
         }
      }
      return String.join(COMMA, versions); 
   }

   /**
    * Converts standard date to calendar
    *
    * @param date - standard java date
    * @return calendar object
    */
   public static Calendar dateToCalendar(Date date) {
      // Null passes through as null.
      if(date == null)
         return null;
      
      // Uses the default time zone and locale; only the instant comes from date.
      Calendar calendar = Calendar.getInstance();
      calendar.setTime(date);
      return calendar;
   }
}
