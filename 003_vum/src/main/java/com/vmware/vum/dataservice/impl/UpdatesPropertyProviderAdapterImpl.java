/*
 * Serves update-related data for a server reference. Each public method first reduces the URI to a
 * server guid, gets that server's update manager service, reads host updates, bundle types, search
 * results or single update details, and turns them into UI data objects through PatchesUtil.
 * Baseline contents come from the injected baseline adapter instead of a direct read. Every remote
 * UpdateManager call goes through a static timed wrapper that logs its duration against a
 * join-point signature built once in the static initializer. Every public method hands any
 * exception to ExceptionLocalizingAspect's after-throwing hook and then rethrows the same
 * exception object.
 */
package com.vmware.vum.dataservice.impl;

import com.vmware.vim.binding.integrity.SoftwareUpdate;
import com.vmware.vim.binding.integrity.SoftwareUpdateDetail;
import com.vmware.vim.binding.integrity.SoftwareUpdateInfo;
import com.vmware.vim.binding.integrity.UpdateManager;
import com.vmware.vim.binding.integrity.UpgradeProductManager;
import com.vmware.vim.binding.integrity.VumElementDescription;
import com.vmware.vise.data.common.NameValuePair;
import com.vmware.vise.data.query.type;
import com.vmware.vise.util.ArrayUtil;
import com.vmware.vum.VumRefUtil;
import com.vmware.vum.aspects.ExceptionLocalizingAspect;
import com.vmware.vum.aspects.RemoteInvocationTimingAspect;
import com.vmware.vum.client.adapters.updatemanager.EnumDescriptionProvider;
import com.vmware.vum.client.adapters.updatemanager.UpdateManagerService;
import com.vmware.vum.client.adapters.updatemanager.UpdateManagerServiceProvider;
import com.vmware.vum.model.EnumDescriptionsData;
import com.vmware.vum.model.patches.PatchesForNewBaselineQueryParameter;
import com.vmware.vum.model.patches.SoftwareUpdateInfoAdditionalData;
import com.vmware.vum.model.patches.SoftwareUpdateInfoData;
import com.vmware.vum.util.PatchesUtil;
import com.vmware.vum.util.UpgradesUtil;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.reflect.Factory;

/**
 * UI DataService properties providers adapter for all update-related objects.
 */
public class UpdatesPropertyProviderAdapterImpl extends
BasePropertyProviderAdapterImpl {

   /**
    * Separator used when the CVE and bugtraq id lists are joined into single strings, so two ids
    * "A" and "B" become "A,B".
    */
   private static final char ID_SEPARATOR = ',';

   /**
    * Used only by getBaselinePatchesAndExtensions, which asks it for a baseline's updates instead
    * of reading them from the server.
    */
   private BaselinePropertyProviderAdapterImpl _baselinesPropertyProviderAdapterImpl;

   /**
    * Constructor which accepts the necessary dependencies.
    *
    * @param updateManagerServiceProvider
    *           the provider object that should be used to check out bindings
    * @param baselinesPropertyProviderAdapterImpl
    *           the object that should be used to find patches by baseline
    */
   public UpdatesPropertyProviderAdapterImpl(
         UpdateManagerServiceProvider updateManagerServiceProvider,
         BaselinePropertyProviderAdapterImpl baselinesPropertyProviderAdapterImpl) {
      // The parent keeps the provider, which every method later reaches through
      // getUpdateManagerServiceProvider() to look up the service for a guid.
      super(updateManagerServiceProvider);
      this._baselinesPropertyProviderAdapterImpl = baselinesPropertyProviderAdapterImpl;
   }

   /**
    * Retrieves all patches for particular server.
    *
    * @param vumRef holds reference to server, we need the guid part from it
    *
    * @return collection of patches
    *
    * @throws URISyntaxException broken URI string
    *
    * @throws Exception if thrown it will be handled by for example an aspect in
    * case of DataService
    */
   @type("vum:VcIntegrity")
   public SoftwareUpdateInfoData[] getPatches(URI vumRef)
   throws URISyntaxException, Exception {
      try {
         // Only the guid part of the reference matters here; it selects which server's service is
         // used.
         String guid = VumRefUtil.getServerGuid(vumRef);

         UpdateManagerService vumService = getUpdateManagerServiceProvider()
         .getService(guid);
         UpdateManager um = vumService.getUpdateManager();

         // Reads every host update through the timed wrapper; the result comes back as Object and
         // is cast, and hostUpdatePatchesJp only names the call in timing logs.
         SoftwareUpdateInfo[] hostUpdates = (SoftwareUpdateInfo[]) readHostUpdatesTimed(
               this, um, RemoteInvocationTimingAspect.aspectOf(), null,
               hostUpdatePatchesJp);
         // A null or empty result returns an empty array rather than null, and skips the
         // bundle-type read that follows.
         if (ArrayUtil.isNullOrEmpty(hostUpdates)) {
            return new SoftwareUpdateInfoData[0];
         }

         // Bundle type descriptions are read only after at least one update exists, then turned
         // into a map that buildSoftwareUpdateInfoData uses for each entry.
         VumElementDescription[] vumBundleTypes = (VumElementDescription[]) readBundleTypesTimed(
               this, um, RemoteInvocationTimingAspect.aspectOf(), null,
               bundleTypesPatchesJp);
         Map<String, String> vumBundleTypesMap = PatchesUtil
         .getVumBundleTypesMap(vumBundleTypes);
         EnumDescriptionProvider enumDescProvider = vumService
         .getEnumDescriptionProvider();

         // The output array has exactly one slot per host update, so index runs from 0 to length-1
         // and every slot is filled.
         SoftwareUpdateInfoData[] patchesData = new SoftwareUpdateInfoData[hostUpdates.length];
         int index = 0;

         for (SoftwareUpdateInfo patch : hostUpdates) {
            SoftwareUpdateInfoData patchData = PatchesUtil
            .buildSoftwareUpdateInfoData(patch, vumBundleTypesMap,
                  enumDescProvider);
            patchesData[index++] = patchData;
         }

         return patchesData;
      } catch (Exception e) {
         // Any failure, from parsing the guid to a remote call, is passed to the aspect's
         // after-throwing hook and then rethrown unchanged, so callers still see the original
         // exception type.
         ExceptionLocalizingAspect.aspectOf()
               .ajc$afterThrowing$com_vmware_vum_aspects_ExceptionLocalizingAspect$2$68329109(e);
         throw e;
      }
   }

   /**
    * It retrieves details about particular patch including detailsURL and CVE
    *
    * @param vumRef references to particular patch; the vumRef holds server guid
    * id part too
    *
    * @return SoftwareUpdateInfoAdditionalData containing additional patch
    * details
    *
    * @throws Exception if thrown it will be handled by for example an aspect in
    * case of DataService
    */
   @type(value = "vum:SoftwareUpdate,vum:BaselineSoftwareUpdate")
   public SoftwareUpdateInfoAdditionalData getPatchDetails(
         URI vumRef) throws Exception {
      try {
         String guid = VumRefUtil.getServerGuid(vumRef);
         // The value part of the reference holds the numeric update key; a non-numeric value makes
         // parseInt throw NumberFormatException, which the catch below hands to the aspect and
         // rethrows.
         String value = VumRefUtil.getValue(vumRef);
         int key = Integer.parseInt(value);
         // Calls the package-level overload, which fetches one update by key from the server named
         // by the guid.
         SoftwareUpdate patchDetails = getPatchDetails(guid, key);

         // A null from the overload means the server returned no update for that key, and the
         // caller gets null instead of an empty data object.
         if (patchDetails == null) {
            return null;
         }

         // Only the detail part of the update is converted, giving the details URL, the joined id
         // strings and the description.
         return convertToSoftwareUpdateInfoAdditionalData(patchDetails
               .getDetail());
      } catch (Exception e) {
         ExceptionLocalizingAspect.aspectOf()
               .ajc$afterThrowing$com_vmware_vum_aspects_ExceptionLocalizingAspect$2$68329109(e);
         throw e;
      }
   }

   /**
    * Get all available patches and extensions for a new baseline - UI DataService
    * counterpart to UpdateManager.searchUpdate method
    *
    * @param server holds reference to server, we need the guid part from it
    *
    * @param param configuration of the query
    *
    * @return collection of patches
    *
    * @throws URISyntaxException broken URI string
    *
    * @throws Exception if thrown it will be handled by for example an aspect in
    * case of DataService
    */
   @type("vum:VcIntegrity")
   public SoftwareUpdateInfoData[] getPatchesForNewBaseline(
         URI server, PatchesForNewBaselineQueryParameter param)
         throws URISyntaxException, Exception {
      try {
         String guid = VumRefUtil.getServerGuid(server);

         UpdateManagerService vumService = getUpdateManagerServiceProvider()
               .getService(guid);
         UpdateManager um = vumService.getUpdateManager();

         // Reads the full list of host updates first; the search below only returns keys, so this
         // list supplies the objects those keys point to.
         SoftwareUpdateInfo[] allUpdates = (SoftwareUpdateInfo[]) readAllHostUpdatesTimed(
               this, um, RemoteInvocationTimingAspect.aspectOf(), null,
               hostUpdateNewBaselineJp);
         // With no updates at all, no search and no bundle-type read are made.
         if (ArrayUtil.isNullOrEmpty(allUpdates)) {
            return new SoftwareUpdateInfoData[0];
         }

         // A null search spec turns off key filtering, so every update counts as a match before
         // the complement and bundle-type steps.
         boolean useAll = param.searchSec == null;

         // A set gives constant-time lookups per update, and duplicate keys from the search
         // collapse into one entry.
         Set<Integer> foundUpdateKeys = new HashSet<Integer>();
         if (!useAll) {
            // Runs the server-side search and keeps only the returned update keys; a null key
            // array leaves the set empty, so nothing matches unless the complement is requested.
            int[] ids = (int[]) runSearchTimed(this, um, param.searchSec,
                  RemoteInvocationTimingAspect.aspectOf(), null,
                  searchNewBaselineJp);
            if (ids != null) {
               for (int id : ids) {
                  foundUpdateKeys.add(id);
               }
            }
         }

         // A null bundle type means no bundle-type filter is applied.
         String filterBundleType = param.bundleType;

         List<SoftwareUpdateInfo> patches = new ArrayList<SoftwareUpdateInfo>();

         // Example: search keys {3, 7}, complementOfSpec true, bundleType null; an update with key
         // 5 starts as no match, is flipped to a match and kept, while key 7 is flipped to no
         // match and dropped. With searchSec null and complementOfSpec true, every update flips to
         // no match and the result is empty.
         for (SoftwareUpdateInfo update : allUpdates) {
            // If filtering is disabled, all updates match.
            boolean matches = useAll || foundUpdateKeys.contains(update.key);

            // If we are searching for updates which don't match the spec, flip the
            // match
            if (matches && param.complementOfSpec) {
               matches = false;
            } else if (!matches && param.complementOfSpec) {
               matches = true;
            }

            // Updates that fail the key test are skipped before the bundle-type test is tried.
            if (!matches) {
               continue;
            }

            // The comparison is exact and case-sensitive, and it is called on the filter value, so
            // an update with a null bundleType simply fails to match.
            if (filterBundleType != null
                  && !filterBundleType.equals(update.bundleType)) {
               continue;
            }
            patches.add(update);
         }

         // Returning here when nothing survives filtering skips the bundle-type read and the
         // enum-description lookup.
         if (patches.isEmpty()) {
            return new SoftwareUpdateInfoData[0];
         }

         // Bundle types are read with their own join point so timing logs for this method stay
         // apart from those of getPatches.
         VumElementDescription[] vumBundleTypes = (VumElementDescription[]) readAllBundleTypesTimed(
               this, um, RemoteInvocationTimingAspect.aspectOf(), null,
               bundleTypesNewBaselineJp);
         Map<String, String> vumBundleTypesMap = PatchesUtil
               .getVumBundleTypesMap(vumBundleTypes);

         EnumDescriptionProvider enumDescProvider = vumService
               .getEnumDescriptionProvider();

         // Sized from the filtered list, not from allUpdates, so no slot is left null.
         SoftwareUpdateInfoData[] patchesData = new SoftwareUpdateInfoData[patches
               .size()];
         int index = 0;

         for (SoftwareUpdateInfo patch : patches) {
            SoftwareUpdateInfoData patchData = PatchesUtil
                  .buildSoftwareUpdateInfoData(patch, vumBundleTypesMap,
                        enumDescProvider);
            patchesData[index++] = patchData;
         }

         return patchesData;
      } catch (Exception e) {
         ExceptionLocalizingAspect.aspectOf()
               .ajc$afterThrowing$com_vmware_vum_aspects_ExceptionLocalizingAspect$2$68329109(e);
         throw e;
      }
   }

   /**
    * Retrieves all metadata needed to turn enum values into readable strings
    *
    * @param vumRef holds reference to server, we need the guid part from it
    *
    * @return collection of enum descriptions
    *
    * @throws Exception
    */
   @type("vum:VcIntegrity")
   public EnumDescriptionsData getEnumDescriptions(URI vumRef)
         throws Exception {
      try {
         // The result object is created before any lookup, but it is only returned once both
         // arrays have been filled.
         EnumDescriptionsData result = new EnumDescriptionsData();

         String guid = VumRefUtil.getServerGuid(vumRef);

         UpdateManagerService vumService = getUpdateManagerServiceProvider()
               .getService(guid);

         EnumDescriptionProvider enumDescriptionProvider = vumService
               .getEnumDescriptionProvider();

         // Severities and categories are read from the same enum description provider of the
         // selected server.
         result.severities = getSeverities(enumDescriptionProvider);
         result.categories = getCategories(enumDescriptionProvider);

         return result;
      } catch (Exception e) {
         ExceptionLocalizingAspect.aspectOf()
               .ajc$afterThrowing$com_vmware_vum_aspects_ExceptionLocalizingAspect$2$68329109(e);
         throw e;
      }
   }

   /**
    * Builds four pairs in a fixed order, Critical, Important, Moderate, Low, so the UI receives
    * the levels from most to least severe whatever order the provider's map has.
    */
   private NameValuePair[] getSeverities(
         EnumDescriptionProvider enumDescriptionProvider) {
      Map<String, String> severities = enumDescriptionProvider
            .getImpactLevels();

      // The array size matches the four pairs assigned below; adding another level means enlarging
      // it as well.
      NameValuePair[] result = new NameValuePair[4];

      result[0] = createPair(severities, SoftwareUpdateInfo.ImpactLevel.Critical);
      result[1] = createPair(severities, SoftwareUpdateInfo.ImpactLevel.Important);
      result[2] = createPair(severities, SoftwareUpdateInfo.ImpactLevel.Moderate);
      result[3] = createPair(severities, SoftwareUpdateInfo.ImpactLevel.Low);

      return result;
   }

   /**
    * Same scheme as getSeverities, with the fixed order SecurityFix, BugFix, Enhancement, Misc
    * taken from the host update category map.
    */
   private NameValuePair[] getCategories(
         EnumDescriptionProvider enumDescriptionProvider) {
      Map<String, String> categories = enumDescriptionProvider
            .getHostUpdateCategories();

      NameValuePair[] result = new NameValuePair[4];

      result[0] = createPair(categories, SoftwareUpdateInfo.HostUpdateCategory.SecurityFix);
      result[1] = createPair(categories, SoftwareUpdateInfo.HostUpdateCategory.BugFix);
      result[2] = createPair(categories, SoftwareUpdateInfo.HostUpdateCategory.Enhancement);
      result[3] = createPair(categories, SoftwareUpdateInfo.HostUpdateCategory.Misc);

      return result;
   }

   /**
    * Pairs a readable description with the enum constant it describes, with the description first
    * and the constant second.
    */
   private NameValuePair createPair(Map<String, String> map,
         Enum<?> enumValue) {
      // Map keys are expected in lower case, so the constant Critical is looked up under
      // "critical"; toLowerCase uses the default locale.
      String enumName = enumValue.name().toLowerCase();
      // A constant with no entry in the map gets a null description, and the pair is still
      // created.
      String enumDescription = map.get(enumName);
      return new NameValuePair(enumDescription, enumValue);
   }

   /**
    * Get filtered patches.
    *
    * @param vumRef holds reference to server, we need the guid part from it
    *
    * @param searchSpec used to get filtered updates from the server
    *
    * @return collection of patches
    * @throws Exception
    */
   @type("vum:VcIntegrity")
   public int[] getFilteredPatches(URI vumRef, UpdateManager.SearchSpec searchSpec) throws Exception {
      try {
         int[] filteredPatches;

         String guid = VumRefUtil.getServerGuid(vumRef);
         UpdateManagerService vumService = getUpdateManagerServiceProvider()
               .getService(guid);
         UpdateManager um = vumService.getUpdateManager();

         // Returns the raw key array from the server search without reading any update objects; it
         // may be null if the server returns null.
         filteredPatches = (int[]) runSearchFilteredTimed(this, um, searchSpec,
               RemoteInvocationTimingAspect.aspectOf(), null, searchFilteredJp);

         return filteredPatches;
      } catch (Exception e) {
         ExceptionLocalizingAspect.aspectOf()
               .ajc$afterThrowing$com_vmware_vum_aspects_ExceptionLocalizingAspect$2$68329109(e);
         throw e;
      }
   }

   /**
    * Package-level helper shared with the public getPatchDetails; it asks for a single key and
    * returns the first update or null.
    */
   SoftwareUpdate getPatchDetails(String guid, int key) throws Exception {
      SoftwareUpdate result = null;

      UpdateManagerService vumService = getUpdateManagerServiceProvider()
      .getService(guid);
      UpdateManager um = vumService.getUpdateManager();

      // The key is wrapped in a one-element array because the remote call takes a list of keys.
      SoftwareUpdate[] update = (SoftwareUpdate[]) readSoftwareUpdatesTimed(this,
            um, new int[] { key }, RemoteInvocationTimingAspect.aspectOf(),
            null, softwareUpdateJp);

      // Only the first element is used; a null or empty answer leaves result null.
      if (update != null && update.length > 0) {
         result = update[0];
      }

      return result;
   }

   /**
    * @param ref
    *           reference to the VcIntegrity instance (URI)
    * @param baselineId
    *           the key of the baseline
    *
    * @return the patches and extensions of the given baseline
    * @throws Exception
    *            as the method is annotated as a virtual data point, it could
    *            throw any exception.
    */
   @type("vum:VcIntegrity")
   public SoftwareUpdateInfoData[] getBaselinePatchesAndExtensions(URI ref, int baselineId)
   throws Exception {
      try {
         // The baseline id is boxed into a one-element Object array because the baseline adapter
         // accepts several baselines at once.
         List<SoftwareUpdateInfo> patches =
            _baselinesPropertyProviderAdapterImpl.getPatchesForBaselines(ref, new Object[] {baselineId});

         // An empty list ends the call before any server lookup or bundle-type read is made.
         if (patches.isEmpty()) {
            return new SoftwareUpdateInfoData[0];
         }

         // The guid is only needed after the baseline adapter has answered, to read bundle types
         // and enum descriptions from the same server.
         String guid = VumRefUtil.getServerGuid(ref);

         UpdateManagerService vumService = getUpdateManagerServiceProvider()
            .getService(guid);
         UpdateManager um = vumService.getUpdateManager();

         // Uses its own join point so slow bundle-type reads here are logged apart from those of
         // the other methods.
         VumElementDescription[] vumBundleTypes = (VumElementDescription[]) readBaselineBundleTypesTimed(
               this, um, RemoteInvocationTimingAspect.aspectOf(), null,
               bundleTypesBaselineJp);
         Map<String, String> vumBundleTypesMap = PatchesUtil
            .getVumBundleTypesMap(vumBundleTypes);
         EnumDescriptionProvider enumDescProvider = vumService
            .getEnumDescriptionProvider();

         // One output slot per update returned by the baseline adapter, filled in list order.
         SoftwareUpdateInfoData[] patchesData = new SoftwareUpdateInfoData[patches
            .size()];
         int index = 0;

         for (SoftwareUpdateInfo patch : patches) {
            SoftwareUpdateInfoData patchData = PatchesUtil
            .buildSoftwareUpdateInfoData(patch, vumBundleTypesMap,
                  enumDescProvider);
            patchesData[index++] = patchData;
         }

         return patchesData;
      } catch (Exception e) {
         ExceptionLocalizingAspect.aspectOf()
               .ajc$afterThrowing$com_vmware_vum_aspects_ExceptionLocalizingAspect$2$68329109(e);
         throw e;
      }
   }

   /**
    * Retrieves the UpgradeProducts for the given release keys.
    *
    * @param ref
    *           reference holding the server guid
    * @param releaseKeys
    *           The release keys of the ESX versions to obtain upgrade options
    *           for. Different ESX versions may hold different available
    *           upgrades.
    * @return the matching UpgradeProducts
    * @throws Exception if thrown it will be handled by for example an aspect in
    *           case of DataService
    */
   public UpgradeProductManager.UpgradeProduct[] getUpgrades(URI ref, Object[] releaseKeys)
         throws URISyntaxException, Exception {
      try {
         // The guid is taken and the service looked up in one step, since only the service is
         // needed here.
         UpdateManagerService vumService = getUpdateManagerServiceProvider()
               .getService(VumRefUtil.getServerGuid(ref));
         // UpgradesUtil does the per-release-key work against the service and returns a list.
         List<UpgradeProductManager.UpgradeProduct> result = UpgradesUtil.getUpgradesForReleaseKeys(
               vumService, releaseKeys);
         // Passing a zero-length array lets toArray allocate an array of the exact list size; an
         // empty list gives an empty array.
         return result.toArray(new UpgradeProductManager.UpgradeProduct[0]);
      } catch (Exception e) {
         ExceptionLocalizingAspect.aspectOf()
               .ajc$afterThrowing$com_vmware_vum_aspects_ExceptionLocalizingAspect$2$68329109(e);
         throw e;
      }
   }

    /**
    * Converts SoftwareUpdateDetail to SoftwareUpdateInfoAdditionalData
    * @param softwareUpdateDetail SoftwareUpdateDetail to be converted
    * @return converted SoftwareUpdateDetail as SoftwareUpdateInfoAdditionalData
    */
   private static SoftwareUpdateInfoAdditionalData convertToSoftwareUpdateInfoAdditionalData(SoftwareUpdateDetail softwareUpdateDetail) {
      // Copies the detail fields one by one into a new UI object; the detail itself is not
      // changed.
      SoftwareUpdateInfoAdditionalData softwareUpdateInfoAdditionalData = new SoftwareUpdateInfoAdditionalData();

      softwareUpdateInfoAdditionalData.detailsUrl = softwareUpdateDetail.detailsUrl;
      // Concatenate list to single string.
      softwareUpdateInfoAdditionalData.cveId = StringUtils.join(softwareUpdateDetail.cveId, ID_SEPARATOR);
      // StringUtils.join returns null for a null array and an empty string for an empty one, so
      // bugtraqId, like cveId above, may end up null or empty.
      softwareUpdateInfoAdditionalData.bugtraqId = StringUtils.join(softwareUpdateDetail.bugtraqId, ID_SEPARATOR);
      // The description is copied as it is, with no joining or trimming.
      softwareUpdateInfoAdditionalData.description = softwareUpdateDetail.description;

      return softwareUpdateInfoAdditionalData;
   }


    /**
     * Plain remote read used by readHostUpdatesTimed; the adapter parameter is passed through but
     * the result depends only on the manager.
     */
    private static final SoftwareUpdateInfo[] readHostUpdates(UpdatesPropertyProviderAdapterImpl adapter, UpdateManager manager){ return manager.getHostUpdate(); }

    /**
     * Times one getHostUpdate call and returns its result as Object for the caller to cast.
     * Durations above 500 ms log a warning; otherwise an info line is logged only when the system
     * property updatemanager.forceRemoteInvocationTiming exists, whatever its value. If the remote
     * call throws, the exception leaves before any timing is logged.
     */
    private static final  Object readHostUpdatesTimed(UpdatesPropertyProviderAdapterImpl adapter, UpdateManager target, RemoteInvocationTimingAspect aspectInstance, AroundClosure aroundClosure, JoinPoint.StaticPart thisJoinPointStaticPart)
    {
        // Wall-clock milliseconds, so a clock change during the call can distort or even make
        // negative the measured span.
        long start = System.currentTimeMillis();
        Object result = readHostUpdates(adapter, target);
        long end = System.currentTimeMillis();
        long timeSpan = end - start;
        // The limit is strict: 501 ms gives "Executing <signature> took too long: 501 ms." as a
        // warning, while exactly 500 ms does not.
        if(timeSpan > 500L)
        {
            // The short signature comes from the static join-point part, which the static
            // initializer must have set up before any timed call.
            String methodName = thisJoinPointStaticPart.getSignature().toShortString();
            String msg = (new StringBuilder()).append("Executing ").append(methodName).append(" took too long: ").append(timeSpan).append(" ms.").toString();
            RemoteInvocationTimingAspect.ajc$inlineAccessFieldGet$com_vmware_vum_aspects_RemoteInvocationTimingAspect$com_vmware_vum_aspects_RemoteInvocationTimingAspect$_logger().warn(msg);
        } else
        if(System.getProperty("updatemanager.forceRemoteInvocationTiming") != null)
        {
            // Reached only for calls of 500 ms or less while the force property is set, for
            // example "Executing <signature> took : 120 ms." at info level.
            String methodName = thisJoinPointStaticPart.getSignature().toShortString();
            String msg = (new StringBuilder()).append("Executing ").append(methodName).append(" took : ").append(timeSpan).append(" ms.").toString();
            RemoteInvocationTimingAspect.ajc$inlineAccessFieldGet$com_vmware_vum_aspects_RemoteInvocationTimingAspect$com_vmware_vum_aspects_RemoteInvocationTimingAspect$_logger().info(msg);
        }
        // The result passes through unchanged, including null.
        return result;
    }

    /**
     * Same bundle-type read as readAllBundleTypes and readBaselineBundleTypes; each is paired with
     * its own timed wrapper and join point.
     */
    private static final VumElementDescription[] readBundleTypes(UpdatesPropertyProviderAdapterImpl adapter, UpdateManager manager){ return manager.getUpdateBundleTypes(); }

    /**
     * Same timing rules as readHostUpdatesTimed: a warning above 500 ms, otherwise info only when
     * the force property is set; wraps the bundle-type read for getPatches.
     */
    private static final  Object readBundleTypesTimed(UpdatesPropertyProviderAdapterImpl adapter, UpdateManager target, RemoteInvocationTimingAspect aspectInstance, AroundClosure aroundClosure, JoinPoint.StaticPart thisJoinPointStaticPart)
    {
        long start = System.currentTimeMillis();
        Object result = readBundleTypes(adapter, target);
        long end = System.currentTimeMillis();
        long timeSpan = end - start;
        if(timeSpan > 500L)
        {
            String methodName = thisJoinPointStaticPart.getSignature().toShortString();
            String msg = (new StringBuilder()).append("Executing ").append(methodName).append(" took too long: ").append(timeSpan).append(" ms.").toString();
            RemoteInvocationTimingAspect.ajc$inlineAccessFieldGet$com_vmware_vum_aspects_RemoteInvocationTimingAspect$com_vmware_vum_aspects_RemoteInvocationTimingAspect$_logger().warn(msg);
        } else
        if(System.getProperty("updatemanager.forceRemoteInvocationTiming") != null)
        {
            String methodName = thisJoinPointStaticPart.getSignature().toShortString();
            String msg = (new StringBuilder()).append("Executing ").append(methodName).append(" took : ").append(timeSpan).append(" ms.").toString();
            RemoteInvocationTimingAspect.ajc$inlineAccessFieldGet$com_vmware_vum_aspects_RemoteInvocationTimingAspect$com_vmware_vum_aspects_RemoteInvocationTimingAspect$_logger().info(msg);
        }
        return result;
    }

    /**
     * Same getHostUpdate call as readHostUpdates, used by getPatchesForNewBaseline.
     */
    private static final SoftwareUpdateInfo[] readAllHostUpdates(UpdatesPropertyProviderAdapterImpl adapter, UpdateManager manager){ return manager.getHostUpdate(); }

    /**
     * Times the host-update read for getPatchesForNewBaseline with the same 500 ms warning rule
     * and force-property info log.
     */
    private static final  Object readAllHostUpdatesTimed(UpdatesPropertyProviderAdapterImpl adapter, UpdateManager target, RemoteInvocationTimingAspect aspectInstance, AroundClosure aroundClosure, JoinPoint.StaticPart thisJoinPointStaticPart)
    {
        long start = System.currentTimeMillis();
        Object result = readAllHostUpdates(adapter, target);
        long end = System.currentTimeMillis();
        long timeSpan = end - start;
        if(timeSpan > 500L)
        {
            String methodName = thisJoinPointStaticPart.getSignature().toShortString();
            String msg = (new StringBuilder()).append("Executing ").append(methodName).append(" took too long: ").append(timeSpan).append(" ms.").toString();
            RemoteInvocationTimingAspect.ajc$inlineAccessFieldGet$com_vmware_vum_aspects_RemoteInvocationTimingAspect$com_vmware_vum_aspects_RemoteInvocationTimingAspect$_logger().warn(msg);
        } else
        if(System.getProperty("updatemanager.forceRemoteInvocationTiming") != null)
        {
            String methodName = thisJoinPointStaticPart.getSignature().toShortString();
            String msg = (new StringBuilder()).append("Executing ").append(methodName).append(" took : ").append(timeSpan).append(" ms.").toString();
            RemoteInvocationTimingAspect.ajc$inlineAccessFieldGet$com_vmware_vum_aspects_RemoteInvocationTimingAspect$com_vmware_vum_aspects_RemoteInvocationTimingAspect$_logger().info(msg);
        }
        return result;
    }

    /**
     * Passes the search spec through to the server and returns the matching update keys.
     */
    private static final int[] runSearch(UpdatesPropertyProviderAdapterImpl adapter, UpdateManager manager, UpdateManager.SearchSpec spec) { return  manager.searchUpdate(spec); }

    /**
     * Times the search used by getPatchesForNewBaseline; the spec is forwarded unchanged and the
     * key array comes back as Object.
     */
    private static final  Object runSearchTimed(UpdatesPropertyProviderAdapterImpl adapter, UpdateManager target, UpdateManager.SearchSpec searchSpec, RemoteInvocationTimingAspect aspectInstance, AroundClosure aroundClosure, JoinPoint.StaticPart thisJoinPointStaticPart)
    {
        long start = System.currentTimeMillis();
        Object result = runSearch(adapter, target, searchSpec);
        long end = System.currentTimeMillis();
        long timeSpan = end - start;
        if(timeSpan > 500L)
        {
            String methodName = thisJoinPointStaticPart.getSignature().toShortString();
            String msg = (new StringBuilder()).append("Executing ").append(methodName).append(" took too long: ").append(timeSpan).append(" ms.").toString();
            RemoteInvocationTimingAspect.ajc$inlineAccessFieldGet$com_vmware_vum_aspects_RemoteInvocationTimingAspect$com_vmware_vum_aspects_RemoteInvocationTimingAspect$_logger().warn(msg);
        } else
        if(System.getProperty("updatemanager.forceRemoteInvocationTiming") != null)
        {
            String methodName = thisJoinPointStaticPart.getSignature().toShortString();
            String msg = (new StringBuilder()).append("Executing ").append(methodName).append(" took : ").append(timeSpan).append(" ms.").toString();
            RemoteInvocationTimingAspect.ajc$inlineAccessFieldGet$com_vmware_vum_aspects_RemoteInvocationTimingAspect$com_vmware_vum_aspects_RemoteInvocationTimingAspect$_logger().info(msg);
        }
        return result;
    }

    /**
     * Bundle-type read used after filtering in getPatchesForNewBaseline.
     */
    private static final VumElementDescription[] readAllBundleTypes(UpdatesPropertyProviderAdapterImpl adapter, UpdateManager manager){ return manager.getUpdateBundleTypes(); }

    /**
     * Same 500 ms warning and force-property info rules, tied to bundleTypesNewBaselineJp in the
     * logs.
     */
    private static final  Object readAllBundleTypesTimed(UpdatesPropertyProviderAdapterImpl adapter, UpdateManager target, RemoteInvocationTimingAspect aspectInstance, AroundClosure aroundClosure, JoinPoint.StaticPart thisJoinPointStaticPart)
    {
        long start = System.currentTimeMillis();
        Object result = readAllBundleTypes(adapter, target);
        long end = System.currentTimeMillis();
        long timeSpan = end - start;
        if(timeSpan > 500L)
        {
            String methodName = thisJoinPointStaticPart.getSignature().toShortString();
            String msg = (new StringBuilder()).append("Executing ").append(methodName).append(" took too long: ").append(timeSpan).append(" ms.").toString();
            RemoteInvocationTimingAspect.ajc$inlineAccessFieldGet$com_vmware_vum_aspects_RemoteInvocationTimingAspect$com_vmware_vum_aspects_RemoteInvocationTimingAspect$_logger().warn(msg);
        } else
        if(System.getProperty("updatemanager.forceRemoteInvocationTiming") != null)
        {
            String methodName = thisJoinPointStaticPart.getSignature().toShortString();
            String msg = (new StringBuilder()).append("Executing ").append(methodName).append(" took : ").append(timeSpan).append(" ms.").toString();
            RemoteInvocationTimingAspect.ajc$inlineAccessFieldGet$com_vmware_vum_aspects_RemoteInvocationTimingAspect$com_vmware_vum_aspects_RemoteInvocationTimingAspect$_logger().info(msg);
        }
        return result;
    }

    /**
     * Same search call as runSearch, kept apart so getFilteredPatches is timed under its own join
     * point.
     */
    private static final int[] runSearchFiltered(UpdatesPropertyProviderAdapterImpl adapter, UpdateManager manager, UpdateManager.SearchSpec spec) { return manager.searchUpdate(spec); }

    /**
     * Times the search for getFilteredPatches; the int array result is returned as Object and cast
     * by the caller.
     */
    private static final  Object runSearchFilteredTimed(UpdatesPropertyProviderAdapterImpl adapter, UpdateManager target, UpdateManager.SearchSpec searchSpec, RemoteInvocationTimingAspect aspectInstance, AroundClosure aroundClosure, JoinPoint.StaticPart thisJoinPointStaticPart)
    {
        long start = System.currentTimeMillis();
        Object result = runSearchFiltered(adapter, target, searchSpec);
        long end = System.currentTimeMillis();
        long timeSpan = end - start;
        if(timeSpan > 500L)
        {
            String methodName = thisJoinPointStaticPart.getSignature().toShortString();
            String msg = (new StringBuilder()).append("Executing ").append(methodName).append(" took too long: ").append(timeSpan).append(" ms.").toString();
            RemoteInvocationTimingAspect.ajc$inlineAccessFieldGet$com_vmware_vum_aspects_RemoteInvocationTimingAspect$com_vmware_vum_aspects_RemoteInvocationTimingAspect$_logger().warn(msg);
        } else
        if(System.getProperty("updatemanager.forceRemoteInvocationTiming") != null)
        {
            String methodName = thisJoinPointStaticPart.getSignature().toShortString();
            String msg = (new StringBuilder()).append("Executing ").append(methodName).append(" took : ").append(timeSpan).append(" ms.").toString();
            RemoteInvocationTimingAspect.ajc$inlineAccessFieldGet$com_vmware_vum_aspects_RemoteInvocationTimingAspect$com_vmware_vum_aspects_RemoteInvocationTimingAspect$_logger().info(msg);
        }
        return result;
    }

    /**
     * Fetches full update objects for the given keys; getPatchDetails always passes a single key.
     */
    private static final SoftwareUpdate[] readSoftwareUpdates(UpdatesPropertyProviderAdapterImpl adapter, UpdateManager manager, int ids[]){ return manager.getSoftwareUpdate(ids); }

    /**
     * Times the single-update read with the same logging rules; the key array is passed through
     * unchanged.
     */
    private static final  Object readSoftwareUpdatesTimed(UpdatesPropertyProviderAdapterImpl adapter, UpdateManager target, int update[], RemoteInvocationTimingAspect aspectInstance, AroundClosure aroundClosure, JoinPoint.StaticPart thisJoinPointStaticPart)
    {
        long start = System.currentTimeMillis();
        Object result = readSoftwareUpdates(adapter, target, update);
        long end = System.currentTimeMillis();
        long timeSpan = end - start;
        if(timeSpan > 500L)
        {
            String methodName = thisJoinPointStaticPart.getSignature().toShortString();
            String msg = (new StringBuilder()).append("Executing ").append(methodName).append(" took too long: ").append(timeSpan).append(" ms.").toString();
            RemoteInvocationTimingAspect.ajc$inlineAccessFieldGet$com_vmware_vum_aspects_RemoteInvocationTimingAspect$com_vmware_vum_aspects_RemoteInvocationTimingAspect$_logger().warn(msg);
        } else
        if(System.getProperty("updatemanager.forceRemoteInvocationTiming") != null)
        {
            String methodName = thisJoinPointStaticPart.getSignature().toShortString();
            String msg = (new StringBuilder()).append("Executing ").append(methodName).append(" took : ").append(timeSpan).append(" ms.").toString();
            RemoteInvocationTimingAspect.ajc$inlineAccessFieldGet$com_vmware_vum_aspects_RemoteInvocationTimingAspect$com_vmware_vum_aspects_RemoteInvocationTimingAspect$_logger().info(msg);
        }
        return result;
    }

    /**
     * Bundle-type read used by getBaselinePatchesAndExtensions.
     */
    private static final VumElementDescription[] readBaselineBundleTypes(UpdatesPropertyProviderAdapterImpl adapter, UpdateManager manager){ return manager.getUpdateBundleTypes(); }

    /**
     * Same 500 ms warning and force-property info rules, naming bundleTypesBaselineJp in the logs.
     */
    private static final  Object readBaselineBundleTypesTimed(UpdatesPropertyProviderAdapterImpl adapter, UpdateManager target, RemoteInvocationTimingAspect aspectInstance, AroundClosure aroundClosure, JoinPoint.StaticPart thisJoinPointStaticPart)
    {
        long start = System.currentTimeMillis();
        Object result = readBaselineBundleTypes(adapter, target);
        long end = System.currentTimeMillis();
        long timeSpan = end - start;
        if(timeSpan > 500L)
        {
            String methodName = thisJoinPointStaticPart.getSignature().toShortString();
            String msg = (new StringBuilder()).append("Executing ").append(methodName).append(" took too long: ").append(timeSpan).append(" ms.").toString();
            RemoteInvocationTimingAspect.ajc$inlineAccessFieldGet$com_vmware_vum_aspects_RemoteInvocationTimingAspect$com_vmware_vum_aspects_RemoteInvocationTimingAspect$_logger().warn(msg);
        } else
        if(System.getProperty("updatemanager.forceRemoteInvocationTiming") != null)
        {
            String methodName = thisJoinPointStaticPart.getSignature().toShortString();
            String msg = (new StringBuilder()).append("Executing ").append(methodName).append(" took : ").append(timeSpan).append(" ms.").toString();
            RemoteInvocationTimingAspect.ajc$inlineAccessFieldGet$com_vmware_vum_aspects_RemoteInvocationTimingAspect$com_vmware_vum_aspects_RemoteInvocationTimingAspect$_logger().info(msg);
        }
        return result;
    }

   /**
    * Static join-point parts, one per timed call site; they supply only the signature text in
    * timing logs and stay null until the static initializer runs.
    */
   private static  JoinPoint.StaticPart hostUpdatePatchesJp;
   private static  JoinPoint.StaticPart bundleTypesPatchesJp;
   private static  JoinPoint.StaticPart hostUpdateNewBaselineJp;
   private static  JoinPoint.StaticPart searchNewBaselineJp;
   private static  JoinPoint.StaticPart bundleTypesNewBaselineJp;
   private static  JoinPoint.StaticPart searchFilteredJp;
   private static  JoinPoint.StaticPart softwareUpdateJp;
   private static  JoinPoint.StaticPart bundleTypesBaselineJp;

   /**
    * Runs once when the class is initialized, so the join-point fields are set before any instance
    * method can reach a timed wrapper.
    */
   static
   {
       initJoinPoints();
   }

   private static void initJoinPoints()
   {
       // The factory records this class and file name as the source for every static part it
       // builds.
       Factory factory = new Factory("UpdatesPropertyProviderAdapterImpl.java", UpdatesPropertyProviderAdapterImpl.class);
       // Each part is a "method-call" join point whose signature gives the declaring type,
       // parameter types, parameter names, declared exceptions and return type; "[L...;" is the
       // JVM notation for an object array.
       hostUpdatePatchesJp = factory.makeSJP("method-call", factory.makeMethodSig("401", "getHostUpdate", "com.vmware.vim.binding.integrity.UpdateManager", "", "", "", "[Lcom.vmware.vim.binding.integrity.SoftwareUpdateInfo;"), 65);
       bundleTypesPatchesJp = factory.makeSJP("method-call", factory.makeMethodSig("401", "getUpdateBundleTypes", "com.vmware.vim.binding.integrity.UpdateManager", "", "", "", "[Lcom.vmware.vim.binding.integrity.VumElementDescription;"), 70);
       hostUpdateNewBaselineJp = factory.makeSJP("method-call", factory.makeMethodSig("401", "getHostUpdate", "com.vmware.vim.binding.integrity.UpdateManager", "", "", "", "[Lcom.vmware.vim.binding.integrity.SoftwareUpdateInfo;"), 124);
       // The search signatures list one SearchSpec parameter named arg0, TooManyUpdatesFault as
       // the declared exception, and "[I", an int array, as the return type.
       searchNewBaselineJp = factory.makeSJP("method-call", factory.makeMethodSig("401", "searchUpdate", "com.vmware.vim.binding.integrity.UpdateManager", "com.vmware.vim.binding.integrity.UpdateManager$SearchSpec", "arg0", "com.vmware.vim.binding.integrity.fault.TooManyUpdatesFault", "[I"), 133);
       bundleTypesNewBaselineJp = factory.makeSJP("method-call", factory.makeMethodSig("401", "getUpdateBundleTypes", "com.vmware.vim.binding.integrity.UpdateManager", "", "", "", "[Lcom.vmware.vim.binding.integrity.VumElementDescription;"), 177);
       searchFilteredJp = factory.makeSJP("method-call", factory.makeMethodSig("401", "searchUpdate", "com.vmware.vim.binding.integrity.UpdateManager", "com.vmware.vim.binding.integrity.UpdateManager$SearchSpec", "arg0", "com.vmware.vim.binding.integrity.fault.TooManyUpdatesFault", "[I"), 285);
       // The single-update read takes an int array ("[I") and returns a SoftwareUpdate array,
       // which fits the one-key lookup in getPatchDetails.
       softwareUpdateJp = factory.makeSJP("method-call", factory.makeMethodSig("401", "getSoftwareUpdate", "com.vmware.vim.binding.integrity.UpdateManager", "[I", "arg0", "", "[Lcom.vmware.vim.binding.integrity.SoftwareUpdate;"), 295);
       bundleTypesBaselineJp = factory.makeSJP("method-call", factory.makeMethodSig("401", "getUpdateBundleTypes", "com.vmware.vim.binding.integrity.UpdateManager", "", "", "", "[Lcom.vmware.vim.binding.integrity.VumElementDescription;"), 330);
   }

}
