/*
 * Answers firmware and vendor-tool questions for clusters and hosts, and starts vendor-tool
 * installs and firmware imports, by querying vSAN-provided properties through QueryUtil. Most
 * methods turn a client URI into a ManagedObjectReference, then call queryFirmwareUpdates, which
 * reads the cluster's "updates" property directly or through a host's parent cluster.
 * FirmwareUpdatesFactory then turns the resulting PropertyValue array into models, flags or
 * checksums. Methods that take a baseline id instead find the cluster through the Update Manager
 * baseline group manager (findCluster, getGroupEntity). Results come back in a KeyValuePair keyed
 * "result", or in an OperationResult that records failure and its message instead of throwing.
 */
package com.vmware.vum.client.api;

import com.google.common.primitives.Ints;
import com.vmware.vim.binding.integrity.BaselineGroupManager;
import com.vmware.vim.binding.integrity.BaselineGroupManager.AssignedEntityGroup;
import com.vmware.vim.binding.integrity.BaselineGroupManager.BaselineGroupInfo;
import com.vmware.vim.binding.integrity.BaselineManager;
import com.vmware.vim.binding.vim.ClusterComputeResource;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.query.ObjectReferenceService;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.usersession.ServerInfo;
import com.vmware.vise.usersession.UserSessionService;
import com.vmware.vum.client.BaselineComplianceStatus;
import com.vmware.vum.client.KeyValuePair;
import com.vmware.vum.client.OperationResult;
import com.vmware.vum.client.dataservice.QueryUtil;
import com.vmware.vum.client.exceptions.DataServiceException;
import com.vmware.vum.client.exceptions.UpdateManagerException;
import com.vmware.vum.client.firmware.FirmwareService;
import com.vmware.vum.client.firmware.dto.FirmwareDetailsModel;
import com.vmware.vum.client.firmware.dto.FirmwareUpdateModel;
import com.vmware.vum.client.firmware.dto.HostsFirmwareImportedModel;
import com.vmware.vum.client.remoting.VumService;
import com.vmware.vum.client.remoting.VumServiceProvider;
import com.vmware.vum.client.util.FirmwareUpdatesFactory;
import com.vmware.vum.client.util.ObjectReferenceHelper;
import com.vmware.vum.client.util.VumApiUtil;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Implementation of the {@link FirmwareService} which manages the firmware,
 * baseline and vendor tool operations.
 */
public class FirmwareServiceImpl implements FirmwareService {
   private static final Log LOG = LogFactory.getLog(FirmwareServiceImpl.class);

   /**
    * Relation and property name used to move from a host to its parent cluster, both in
    * related-object queries and in importFirmware.
    */
   private static final String PARENT = "parent";

   // VSAN properties.
   private static final String CLUSTER_VSAN_AVAILABLE_PROPERTY =
         "vumVsanIntegrationAvailable";
   /**
    * These action properties are passed to QueryUtil.getProperty with an argument; the callers
    * ignore the returned value and report only whether the query threw.
    */
   private static final String VSAN_INSTALL_VENDOR_PROPERTY =
         "vumVsanInstallVendorToolFromChecksum";
   private static final String VSAN_DOWNLOAD_AND_INSTALL_VENDOR_PROPERTY =
         "vumVsanDownloadInstallVendorTool";
   private static final String VSAN_IMPORT_FIRMWARE_PROPERTY =
         "vumVsanImportFirmware";
   private static final String VSAN_BASELINE_RECOMMENDATION_PROPERTY =
         "baselineRecommendation";
   private static final String VSAN_BASELINE_RECOMMENDATION_AVAILABLE_PROPERTY =
         "vsanEnabledAndBaselineRecommendationAvailable";

   // Key of the returned results.
   private static final String RESULT = "result";

   // A mechanism by which client-defined object refrences (objRefs) can
   // be mapped to the ManagedObjectReference MOREF.
   private ObjectReferenceHelper objectReferenceHelper;

   // The VumServiceProvider that allows us to obtain the
   // VumService for a particular VC.
   private VumServiceProvider vumServiceProvider;

   // Stores information about the active sessions to VC.
   private UserSessionService sessionService;

   /**
    * Package-private; the ObjectReferenceHelper built here wraps the reference service and is used
    * by every URI-taking method to resolve URIs.
    */
   FirmwareServiceImpl(ObjectReferenceService objectReferenceService,
                       VumServiceProvider vumServiceProvider,
                       UserSessionService sessionService) {
      this.objectReferenceHelper = new ObjectReferenceHelper(
            objectReferenceService);
      this.vumServiceProvider = vumServiceProvider;
      this.sessionService = sessionService;
   }

   /**
    * For a cluster URI the factory gets only the cluster's updates; the host overload also passes
    * the host URI and its vCenter guid, while the updates still come from the host's parent
    * cluster.
    */
   @Override
   public KeyValuePair hasPendingVendorToolUpdates(final String clusterUri) {
      ManagedObjectReference clusterRef =
            objectReferenceHelper.getReference(clusterUri);
      KeyValuePair result = new KeyValuePair();
      result.key = RESULT;
      result.value = FirmwareUpdatesFactory.hasPendingVendorToolUpdates(
            queryFirmwareUpdates(clusterRef));

      return result;
   }

   @Override
   public KeyValuePair hasPendingVendorToolUpdatesOnHost(final String hostUri) {
      ManagedObjectReference hostRef =
            objectReferenceHelper.getReference(hostUri);
      KeyValuePair result = new KeyValuePair();
      result.key = RESULT;
      result.value = FirmwareUpdatesFactory.hasPendingVendorToolUpdates(
            hostUri, hostRef.getServerGuid(), queryFirmwareUpdates(hostRef));

      return result;
   }

   /**
    * Every failure, including an unresolvable URI or an unknown checksum, is caught and turned
    * into success=false with the exception's localized message.
    */
   public OperationResult installVendorTool(final String clusterUri,
                                            final String checksum) {
      OperationResult result = new OperationResult();
      result.setSuccess(true);

      try {
         ManagedObjectReference clusterRef =
               objectReferenceHelper.getReference(clusterUri);
         // Get the VIB update to fail early if checksum is missing.
         Map vibUpdate = FirmwareUpdatesFactory.getVendorToolUpdateSpec(
               queryFirmwareUpdates(clusterRef), checksum);
         // A null spec means the factory found no vendor-tool update for this checksum; throwing
         // here sends control to the catch so the install property is never queried.
         if (vibUpdate == null) {
            throw new UpdateManagerException("VIB update is not found.");
         }

         // The checksum is the argument of the install query; the returned value is discarded.
         QueryUtil.getProperty(clusterRef, VSAN_INSTALL_VENDOR_PROPERTY,
               checksum);
      } catch (Exception e) {
         LOG.warn("Failed to install vendor tool for cluster with URI: "
               + clusterUri, e);
         result.setSuccess(false);
         result.setErrorMessage(e.getLocalizedMessage());
      }

      return result;
   }

   /**
    * The URI is resolved outside the try, so a failing lookup propagates to the caller instead of
    * producing a failed OperationResult.
    */
   public OperationResult downloadAndInstallAllVendorTools(
         final String objectUri) {
      ManagedObjectReference objectRef =
            objectReferenceHelper.getReference(objectUri);
      OperationResult result = new OperationResult();
      result.setSuccess(true);

      try {
         // No argument is needed: the property is queried with null and the object reference alone
         // selects what to act on.
         QueryUtil.getProperty(objectRef,
               VSAN_DOWNLOAD_AND_INSTALL_VENDOR_PROPERTY, null);
      } catch (Exception e) {
         LOG.warn("Failed to download and install vendor tools for cluster: "
               + objectRef.getValue(), e);
         result.setSuccess(false);
         result.setErrorMessage(e.getLocalizedMessage());
      }
      return result;
   }

   public OperationResult importFirmware(final String contextObjectUri) {
      ManagedObjectReference ref =
            objectReferenceHelper.getReference(contextObjectUri);

      // The reference lookup and this parent lookup happen outside the try, so their failures
      // propagate rather than being reported in the result.
      if (ObjectReferenceHelper.isHost(ref)) {
         // #importFirmware can be called on cluster or host level.
         // If the parameter is a host - resolve it to the cluster.
         ref = (ManagedObjectReference) QueryUtil.getProperty(ref, PARENT,
               null);
      }

      OperationResult result = new OperationResult();
      result.setSuccess(true);

      try {
         PropertyValue[] props = queryFirmwareUpdates(ref);
         List<String> updateChecksums =
               FirmwareUpdatesFactory.getFirmwareUpdateChecksums(props);
         // With no firmware checksums the import query is skipped and the result still reports
         // success.
         if (updateChecksums.isEmpty()) {
            return result;
         }

         QueryUtil.getProperty(ref, VSAN_IMPORT_FIRMWARE_PROPERTY,
               updateChecksums);
      } catch (Exception e) {
         LOG.warn("Failed to import firmware for cluster with URI: "
               + ref.getValue(), e);
         result.setSuccess(false);
         result.setErrorMessage(e.getLocalizedMessage());
      }
      return result;
   }

   /**
    * The value defaults to false and is only replaced when a cluster is found and its availability
    * property is read.
    */
   public KeyValuePair isVumVsanIntegrationAvailable(
         final String contextObjectUri) throws UpdateManagerException {
      KeyValuePair result = new KeyValuePair();
      result.key = RESULT;
      result.value = false;

      ManagedObjectReference containerRef =
            objectReferenceHelper.getReference(contextObjectUri);

      try {
         if (ObjectReferenceHelper.isCluster(containerRef)) {
            // Query the support on a cluster level.
            result.value = QueryUtil.getProperty(containerRef,
                  CLUSTER_VSAN_AVAILABLE_PROPERTY, null);
         } else if (ObjectReferenceHelper.isHost(containerRef)) {
            // Query the related ClusterComputeResource in relationship.
            PropertyValue[] values =
                  QueryUtil
                        .getPropertyForRelatedObjects(
                              containerRef,
                              PARENT,
                              ClusterComputeResource.class.getSimpleName(),
                              CLUSTER_VSAN_AVAILABLE_PROPERTY)
                        .getPropertyValues();
            // A host with no parent cluster yields no values, leaving the result at false;
            // otherwise only the first related cluster's value is used.
            if (values != null && values.length > 0) {
               result.value = values[0].value;
            }
         } else { // We have a VC server OR VC extension registered OBJ Ref
            // For any other object the baseline groups are scanned in order; findFirst is lazy, so
            // queryAssignedEntity runs only until a group with a firmware baseline and an assigned
            // cluster is found.
            VumService vumService = this.vumServiceProvider
                  .getService(containerRef);
            BaselineManager baselineManager = vumService.getBaselineManager();
            BaselineGroupManager baselineGroupManager =
                  vumService.getBaselineGroupManager();
            BaselineGroupInfo[] groups =
                  baselineGroupManager.getBaselinegroup();

            if (groups != null) {
               // Retrieve the cluster associated with any particular firmware
               // baseline and get the property
               Optional<ManagedObjectReference> clusterRef =
                     Arrays.stream(groups)
                           .filter(group -> VumApiUtil.containsFirmwareBaseline(
                                 group, baselineManager))
                           .map(group -> getGroupEntity(
                                 baselineGroupManager.queryAssignedEntity(
                                       new int[] { group.key }))).filter(
                                             Objects::nonNull)
                           .findFirst();

               // If no group qualifies the result stays false without any property query.
               clusterRef.ifPresent(c -> {
                  result.value = QueryUtil.getProperty(c,
                        CLUSTER_VSAN_AVAILABLE_PROPERTY, null);
               });
            }
         }
      } catch (final IllegalStateException e) {
         // An IllegalStateException is treated as the property being unavailable and the default
         // false is returned; any other failure is wrapped in a DataServiceException.
         LOG.error("VSAN service integration property is not available", e);
      } catch (final Exception e) {
         LOG.error("Unable to fetch the availability property from VSAN.", e);
         throw new DataServiceException(e);
      }

      return result;
   }

   /**
    * Same factory call as getVendorToolDetails except the final flag is false here and true there;
    * getVCenterInfo throws IllegalStateException if the session has no server with the object's
    * guid.
    */
   public FirmwareDetailsModel getFirmwareComponentsDetails(
         final String contextObjectUri) throws MalformedURLException {
      ManagedObjectReference objectRef =
            objectReferenceHelper.getReference(contextObjectUri);

      return FirmwareUpdatesFactory.getUpdatesDetails(queryFirmwareUpdates(
            objectRef), getVCenterInfo(objectRef.getServerGuid()), objectRef,
            false);
   }

   public FirmwareDetailsModel getVendorToolDetails(
         final String contextObjectUri) throws MalformedURLException {
      ManagedObjectReference clusterRef =
            objectReferenceHelper.getReference(contextObjectUri);

      return FirmwareUpdatesFactory.getUpdatesDetails(queryFirmwareUpdates(
            clusterRef), getVCenterInfo(clusterRef.getServerGuid()), clusterRef,
            true);
   }

   /**
    * Returns the cluster's updates with repeated names dropped and the factory's order kept.
    */
   @Override
   public List<FirmwareUpdateModel> getBaselineFirmwareUpdates(
         final String clusterUri) {
      return getBaselineFirmwareUpdates(objectReferenceHelper.getReference(
            clusterUri));
   }

   /**
    * Keeps only updates the factory matches to this host URI; duplicates are removed by equality,
    * so the order is not defined.
    */
   @Override
   public List<FirmwareUpdateModel> getBaselineFirmwareUpdatesForHost(
         final String hostUri) {
      return getFirmwareUpdatesForParent(hostUri, true);
   }

   /**
    * Unlike the host variant, all updates of the object (a cluster, or a host's parent cluster)
    * are returned, deduplicated by equality.
    */
   @Override
   public List<FirmwareUpdateModel> getBaselineFirmwareForContainer(
         final String hostUri) {
      return getFirmwareUpdatesForParent(hostUri, false);
   }

   /**
    * Hosts use the host-filtered list; any other object goes through the cluster path, where
    * queryFirmwareUpdates throws IllegalArgumentException unless it is a cluster.
    */
   public boolean hasPendingFirmwareUpdates(final String contextObjectUri) {
      ManagedObjectReference contextObject =
            objectReferenceHelper.getReference(contextObjectUri);
      List<FirmwareUpdateModel> pendingFirmwareUpdates =
            ObjectReferenceHelper.isHost(contextObject)
                  ? getFirmwareUpdatesForParent(contextObjectUri, true)
                  : getBaselineFirmwareUpdates(contextObject);
      return !pendingFirmwareUpdates.isEmpty();
   }

   @Override
   public BaselineComplianceStatus getFirmwareComplianceStatus(
         final String contextObjectUri) {
      // Client-side helper method to calculate if obj has pending updates.
      ManagedObjectReference contextObject =
            objectReferenceHelper.getReference(contextObjectUri);

      // A host is compliant when no update is matched to it, even if other hosts in the same
      // cluster have pending updates.
      if (ObjectReferenceHelper.isHost(contextObject)) {
         return getFirmwareUpdatesForParent(contextObjectUri, true).isEmpty()
               ? BaselineComplianceStatus.COMPLIANT
               : BaselineComplianceStatus.NON_COMPLIANT;
      }

      if (ObjectReferenceHelper.isCluster(contextObject)) {
         return getBaselineFirmwareUpdates(contextObject).isEmpty()
               ? BaselineComplianceStatus.COMPLIANT
               : BaselineComplianceStatus.NON_COMPLIANT;
      }

      // Any object other than a host or a cluster is always reported non-compliant, whatever its
      // pending updates.
      return BaselineComplianceStatus.NON_COMPLIANT;
   }

   @Override
   public List<FirmwareUpdateModel> getBaselineFirmwareUpdates(
         final String nodeId, final int baselineId)
         throws UpdateManagerException {
      // The node id only selects the Update Manager service; the cluster itself is derived from
      // the baseline id.
      VumService vumService = this.vumServiceProvider.getService(nodeId);
      ManagedObjectReference clusterRef = findCluster(vumService, baselineId);
      return getBaselineFirmwareUpdates(clusterRef);
   }

   public HostsFirmwareImportedModel getFirmwareImportedStatePerHost(
         final String clusterUri) {
      ManagedObjectReference clusterRef =
            objectReferenceHelper.getReference(clusterUri);
      return getFirmwareImportedStateForCluster(clusterRef);
   }

   @Override
   public HostsFirmwareImportedModel getFirmwareImportedStatePerHost(
         final String containerUri, final int baselineId)
         throws UpdateManagerException {
      // The container reference is used only to pick the service; the cluster comes from the first
      // baseline group containing baselineId.
      ManagedObjectReference containerRef =
            objectReferenceHelper.getReference(containerUri);
      VumService vumService = this.vumServiceProvider.getService(containerRef);

      ManagedObjectReference clusterRef = findCluster(vumService, baselineId);
      return getFirmwareImportedStateForCluster(clusterRef);
   }

   public KeyValuePair isBaselineRecommendationAvailable(
         final String contextObjectUri) {
      KeyValuePair result = new KeyValuePair();
      result.key = RESULT;

      ManagedObjectReference ref =
            objectReferenceHelper.getReference(contextObjectUri);
      // The reference is also passed as the property argument, wrapped in a one-element array.
      ManagedObjectReference[] props = new ManagedObjectReference[] { ref };
      try {
         result.value = QueryUtil.getProperty(ref,
               VSAN_BASELINE_RECOMMENDATION_AVAILABLE_PROPERTY, props);
      } catch (IllegalStateException ex) {
         // Only IllegalStateException maps to false; other exceptions propagate.
         result.value = false;
      }

      return result;
   }

   /**
    * Unlike the availability check, no exception is caught here, so a failing query reaches the
    * caller.
    */
   public KeyValuePair getBaselineRecommendation(
         final String contextObjectUri) {
      KeyValuePair result = new KeyValuePair();
      result.key = RESULT;

      ManagedObjectReference ref =
            objectReferenceHelper.getReference(contextObjectUri);
      ManagedObjectReference[] props = new ManagedObjectReference[] { ref };
      result.value = QueryUtil.getProperty(ref,
            VSAN_BASELINE_RECOMMENDATION_PROPERTY, props);

      return result;
   }

   private List<FirmwareUpdateModel> getFirmwareUpdatesForParent(
         final String hostUri, boolean filterByHost) {
      ManagedObjectReference hostRef =
            objectReferenceHelper.getReference(hostUri);
      PropertyValue[] props = queryFirmwareUpdates(hostRef);

      // Returns an immutable empty list when the cluster reports no update values.
      if (props == null || props.length == 0) {
         return Collections.emptyList();
      }

      Set<FirmwareUpdateModel> unique;

      if (filterByHost) {
         // The HashSet drops updates equal by FirmwareUpdateModel equality, whereas the cluster
         // path deduplicates by name only.
         unique = new HashSet<>(
               FirmwareUpdatesFactory.getFirmwareUpdates(hostUri, props));
      } else {
         unique = new HashSet<>(FirmwareUpdatesFactory.getFirmwareUpdates(
               props));
      }

      return new ArrayList<>(unique);
   }

   /**
    * The method determines the type of the object reference and depending on
    * that applies a property filter query accordingly.
    *
    * @param containerRef
    *           The object referenced by the object reference
    * @return PropertyValue[]
    */
   private PropertyValue[] queryFirmwareUpdates(
         ManagedObjectReference containerRef) {
      // Query failures are wrapped in DataServiceException, so callers see that type rather than
      // the raw cause.
      try {
         // A cluster reads its own "updates" property; a host reads "updates" from its related
         // parent ClusterComputeResource, so host and cluster see the same data.
         if (ObjectReferenceHelper.isCluster(containerRef)) {
            return QueryUtil.getProperties(containerRef,
                  new String[] { "updates" }).getPropertyValues();
         } else if (ObjectReferenceHelper.isHost(containerRef)) {
            // Query the related ClusterComputeResource in relationship.
            return QueryUtil
                  .getPropertyForRelatedObjects(containerRef, PARENT,
                        ClusterComputeResource.class.getSimpleName(),
                        "updates")
                  .getPropertyValues();
         }
      } catch (final Exception e) {
         LOG.error("Unable to fetch the updates property from VSAN.", e);
         throw new DataServiceException(e);
      }

      // Reached only when the reference is neither a cluster nor a host; it is thrown outside the
      // try, so it is not wrapped in DataServiceException.
      throw new IllegalArgumentException(
            "The supplied context object must be host or cluster.");
   }

   private HostsFirmwareImportedModel getFirmwareImportedStateForCluster(
         final ManagedObjectReference clusterRef) {
      PropertyValue[] props = queryFirmwareUpdates(clusterRef);
      // The vCenter guid of the cluster is passed so the factory can associate the per-host
      // availability with that server.
      return FirmwareUpdatesFactory
            .getFirmwareUpdatesAvailability(props, clusterRef.getServerGuid());
   }

   private List<FirmwareUpdateModel> getBaselineFirmwareUpdates(
         ManagedObjectReference clusterRef) {
      // Only the first update with a given name is kept, and the list keeps insertion order.
      List<FirmwareUpdateModel> updates = new ArrayList<>();
      Set<String> names = new HashSet<>();

      for (FirmwareUpdateModel update : FirmwareUpdatesFactory
            .getFirmwareUpdates(queryFirmwareUpdates(clusterRef))) {
         // Set.add returns false for a name already seen; for names A, B, A the list becomes A, B.
         if (names.add(update.name)) {
            updates.add(update);
         }
      }
      return updates;
   }

   private static ManagedObjectReference findCluster(final VumService vumService,
                                                     final int baselineId)
         throws UpdateManagerException {
      // Without a service no group lookup is possible, so this fails with the same exception as a
      // missing baseline.
      if (vumService == null) {
         LOG.warn("Unable to find cluster for baselineId " + baselineId
               + " because of missing vum service.");
         throw new UpdateManagerException(
               "Unable to find the cluster for the provided baseline");
      }

      BaselineGroupManager baselineGroupManager =
            vumService.getBaselineGroupManager();
      BaselineGroupInfo[] groups = baselineGroupManager.getBaselinegroup();

      // The first group containing the id is returned as soon as it is found, so the result may be
      // null when that group has no cluster; the exception below is thrown only when no group
      // contains the id.
      if (groups != null && groups.length > 0) {
         for (BaselineGroupInfo group : groups) {
            // Only the first group whose baselines include the id is used; later groups are never
            // examined.
            if (group.baseline != null
                  && group.baseline.length != 0
                  && Ints.contains(group.baseline, baselineId)) {
               AssignedEntityGroup[] assignedEntityGroups =
                     baselineGroupManager.queryAssignedEntity(
                           new int[] { group.key });
               return getGroupEntity(assignedEntityGroups);
            }
         }
      }

      LOG.warn("Unable to find cluster for baselineId " + baselineId);
      throw new UpdateManagerException(
            "Unable to find the cluster for the provided baseline");
   }

   private ServerInfo getVCenterInfo(final String vcGuid) {
      // Guids are compared case-insensitively against the servers of the current user session; the
      // first match wins.
      for (final ServerInfo info : sessionService.getUserSession().serversInfo) {
         if (vcGuid.equalsIgnoreCase(info.serviceGuid)) {
            return info;
         }
      }

      // An unknown guid is an IllegalStateException, which isVumVsanIntegrationAvailable does not
      // reach but the details methods pass through.
      throw new IllegalStateException(
            "Server info not found for guid: " + vcGuid);
   }

   private static ManagedObjectReference getGroupEntity(
         final AssignedEntityGroup[] assignedEntityGroups) {
      // Returns null instead of throwing for missing data, so stream callers can filter it out
      // with Objects::nonNull.
      if (assignedEntityGroups == null || assignedEntityGroups.length == 0) {
         return null;
      }

      // Only the first assigned entity group is examined; entities in later ones are ignored.
      AssignedEntityGroup assignedEntityGroup = assignedEntityGroups[0];

      if (assignedEntityGroup == null || assignedEntityGroup.entity == null ||
            assignedEntityGroup.entity.length == 0) {
         return null;
      }

      // Picks the first cluster among the group's entities, skipping hosts or other types; null
      // when none is a cluster.
      return Arrays.stream(assignedEntityGroup.entity).filter(
            ObjectReferenceHelper::isCluster).findFirst().orElse(null);
   }
}
