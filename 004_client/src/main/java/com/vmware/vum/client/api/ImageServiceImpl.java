/*
 * Turns upgrade releases held by an Update Manager server into ImageModel objects and answers
 * questions about host upgrade baselines. Each public method first resolves a VumService, either
 * from a server id or from the managed object reference behind a context object id, and then works
 * through that service's release, product and baseline managers. getImage is the shared converter.
 * It finds the matching UpgradeProduct through getUpgradeProductByReleaseKey, which looks in an
 * already fetched product list before asking the release manager, and it copies that product's
 * fields into the model. Lookups that start from a baseline go through getImageByBaseline, which
 * checks the baseline kind before it reads the baseline's release key. Removal reports its two
 * expected faults in an OperationResult instead of throwing them.
 */
package com.vmware.vum.client.api;

import com.vmware.vim.binding.integrity.BaselineInfo;
import com.vmware.vim.binding.integrity.ComplianceStatusManager;
import com.vmware.vim.binding.integrity.HostUpgradeBaselineSpec;
import com.vmware.vim.binding.integrity.UpgradeBaselineSpec;
import com.vmware.vim.binding.integrity.UpgradeProductManager;
import com.vmware.vim.binding.integrity.UpgradeProductManager.UpgradeProduct;
import com.vmware.vim.binding.integrity.UpgradeReleaseManager;
import com.vmware.vim.binding.integrity.UpgradeReleaseManager.UpgradeRelease;
import com.vmware.vim.binding.integrity.fault.BaselinesAttachedToRelease;
import com.vmware.vim.binding.integrity.fault.NoEntities;
import com.vmware.vim.binding.vim.fault.NotFound;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fault.InvalidArgument;
import com.vmware.vise.data.query.ObjectReferenceService;
import com.vmware.vum.client.BaselineComplianceStatus;
import com.vmware.vum.client.BaselineContent;
import com.vmware.vum.client.OperationResult;
import com.vmware.vum.client.compliance.HostComplianceService;
import com.vmware.vum.client.compliance.dto.AttachedImageBaselineModel;
import com.vmware.vum.client.exceptions.UpdateManagerException;
import com.vmware.vum.client.images.ImageService;
import com.vmware.vum.client.images.dto.ImageModel;
import com.vmware.vum.client.images.dto.SoftwarePackageModel;
import com.vmware.vum.client.remoting.VumService;
import com.vmware.vum.client.remoting.VumServiceProvider;
import com.vmware.vum.client.util.ObjectReferenceHelper;
import com.vmware.vum.client.util.VumApiUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Service for retrieving detailed information for images.
 *
 */
public class ImageServiceImpl implements ImageService {

   private static final Log LOG = LogFactory.getLog(ImageServiceImpl.class);

   private VumServiceProvider vumServiceProvider;

   private ObjectReferenceHelper objectReferenceHelper;

   private HostComplianceService hostComplianceService;

   /**
    * The ObjectReferenceService is wrapped in a new ObjectReferenceHelper, which later turns
    * context object ids into managed object references.
    */
   public ImageServiceImpl(VumServiceProvider vumServiceProvider,
         ObjectReferenceService objectReferenceService, HostComplianceService hostComplianceService) {
      this.vumServiceProvider = vumServiceProvider;
      this.objectReferenceHelper = new ObjectReferenceHelper(objectReferenceService);
      this.hostComplianceService = hostComplianceService;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public ImageModel getImageDetails(String vumServerId, String imageKey) throws UpdateManagerException {
      // The full list of available products is fetched on every call and handed to getImage.
      // getImage searches that list first and asks the release manager only when no product in it
      // carries the image key.
      VumService vumService = vumServiceProvider.getService(vumServerId);
      UpgradeProductManager upgradeManager = vumService.getProductManager();
      UpgradeReleaseManager releaseManager = vumService.getReleaseManager();
      UpgradeRelease esxiImage = releaseManager.getUpgradeRelease(imageKey);

      return getImage(esxiImage, upgradeManager.getAvailableProduct(), releaseManager);
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public AttachedImageBaselineModel getImageDetailsForBaseline(String contextObjectId,
         int baselineId) throws UpdateManagerException {

      ManagedObjectReference objectRef = this.objectReferenceHelper.getReference(contextObjectId);
      // The service is chosen by the resolved reference rather than by a server id, so the context
      // object decides which Update Manager server answers.
      VumService vumService = this.vumServiceProvider.getService(objectRef);
      // Query Entity Compliance Status.
      BaselineComplianceStatus complianceStatus = BaselineComplianceStatus.UNKNOWN;
      // The status starts as UNKNOWN. It stays UNKNOWN when the summary, its status array, the
      // first entry or that entry's status is null, and also when NoEntities is thrown.
      try {
         ComplianceStatusManager.EntityBaselinesComplianceSummary complianceSummary =
            vumService.getComplianceManager().queryEntityComplianceStatus(objectRef,
                  new int[] { baselineId });

         // Only one baseline id was queried, so only element 0 of the status array is read.
         if (complianceSummary != null
               && complianceSummary.baselinesComplianceStatus != null
               && complianceSummary.baselinesComplianceStatus[0] != null
               && complianceSummary.baselinesComplianceStatus[0].status != null) {
            complianceStatus =
               VumApiUtil.getBaselineCompliance(complianceSummary.baselinesComplianceStatus[0].status);
         }
      } catch (NoEntities noEntities) {
         // In case of empty container (empty cluster etc.)
         LOG.trace("Empty container found while getting compliance summary",
               noEntities);
      }

      AttachedImageBaselineModel result = new AttachedImageBaselineModel();
      result.status = complianceStatus;
      // Status details are filled only when the reference is a host. For clusters and other
      // containers, statusDetails is left unset.
      if (ObjectReferenceHelper.isHost(objectRef)) {
         result.statusDetails =
            this.hostComplianceService.getUpgradeComplianceStatusDetails(contextObjectId,
                  baselineId);
      }
      // This throws UpdateManagerException when the baseline is missing or is not a host upgrade
      // baseline, so the call fails even though the compliance status was already computed.
      result.image = getImageByBaseline(vumService, baselineId);
      return result;
   }

   /**
    * Get details for attached image, based on baseline id and VUM service name.
    *
    * @param vumServerId  The name of the VUM service
    * @param baselineId The id of the baseline
    *
    */
   public ImageModel getImageDetailsForBaselineByNodeId(String vumServerId,
         int baselineId) throws UpdateManagerException{

      // This gives the same image lookup as getImageDetailsForBaseline, without resolving a
      // reference and without querying compliance.
      VumService vumService = this.vumServiceProvider.getService(vumServerId);
      return getImageByBaseline(vumService, baselineId);
   }

   /**
    * {@inheritDoc}
    */
   public List<String> getBaselinesContainingImage(String vumServerId, String imageKey) throws UpdateManagerException {
      VumService vumService = this.vumServiceProvider.getService(vumServerId);
      BaselineInfo [] baselineInfos = vumService.getBaselineManager().getBaseline();
      // A null or empty baseline list yields an empty immutable list instead of a stream over
      // nothing.
      if(baselineInfos == null || baselineInfos.length == 0) {
         return Collections.emptyList();
      }
      // The HostUpgradeBaselineSpec cast in the second filter is applied only to baselines that
      // the first filter kept as IMAGE content. The method returns the matching baselines' spec
      // names, not their ids.
      return Arrays.stream(baselineInfos)
            // Filter by image baselines.
            .filter(baselineInfo -> BaselineContent.IMAGE == VumApiUtil.getBaselineContent(baselineInfo))
            // Filter by image key
            .filter(baselineInfo -> imageKey.equals(((HostUpgradeBaselineSpec) baselineInfo.spec).upgradeReleaseKey))
            .map(baselineInfo -> baselineInfo.spec.name)
            .collect(Collectors.toList());
   }

   /**
    * Get details for all images available on the VUM server.
    *
    * @param vumServerId The VUM service name.
    */
   public List<ImageModel> getImages(String vumServerId) throws UpdateManagerException{
      VumService vumService = this.vumServiceProvider.getService(vumServerId);

      UpgradeProductManager productManager = vumService.getProductManager();
      UpgradeReleaseManager releaseManager = vumService.getReleaseManager();

      List<ImageModel> result = new ArrayList<>();

      UpgradeRelease[] releases = releaseManager.getAvailableReleases();
      // With no releases the method returns early, and the product list is never fetched.
      if (releases == null || releases.length == 0) {
         return result;
      }
      // Products are fetched once and shared by every release in the loop. Each release contacts
      // the release manager only when its key is absent from this list.
      UpgradeProduct[] availableUpgradeProducts =
            productManager.getAvailableProduct();
      for (UpgradeRelease releaseInfo: releases) {
         ImageModel image = getImage(releaseInfo, availableUpgradeProducts, releaseManager);
         result.add(image);
      }
      return result;
   }

   /**
    * Causes the system to delete the given upgrade release given its key.
    * Failures in two cases:
    * BaselinesAttachedToRelease fault – If there exists a baseline that would
    * use this release in an upgrade.
    * NotFound fault – The upgrade release with the given key does not exist.
    *
    * @param vumServerId The VUM service name.
    * @param releaseKey The release key of the image.
    *
    */
   public OperationResult remove(String vumServerId, String releaseKey) throws UpdateManagerException {
      VumService vumService = this.vumServiceProvider.getService(vumServerId);
      UpgradeReleaseManager releaseManager = vumService.getReleaseManager();

      OperationResult result = new OperationResult();

      // Success is set only after deleteRelease returns. BaselinesAttachedToRelease and NotFound
      // are logged, and their localized message becomes the result's error message instead of
      // being thrown.
      try {
         releaseManager.deleteRelease(releaseKey);
         result.setSuccess(true);
      } catch (BaselinesAttachedToRelease | NotFound e) {
         LOG.error(e);
         result.setErrorMessage(e.getLocalizedMessage());
      }

      return result;
   }

   private static ImageModel getImageByBaseline(VumService vumService,
         int baselineId) throws UpdateManagerException {
      // The id array holds a single baseline id, so only baselines[0] is examined below.
      BaselineInfo[] baselines = vumService.getBaselineManager().get(new int[] { baselineId });

      if (baselines == null || baselines.length == 0) {
         throw new UpdateManagerException(String.format("Baseline %d was not found.", baselineId));
      }

      // The spec must be an UpgradeBaselineSpec and the baseline must be a host baseline. Only
      // when both hold is the spec's upgradeReleaseKey read through the HostUpgradeBaselineSpec
      // cast.
      if (!(baselines[0].spec instanceof UpgradeBaselineSpec)
            || !VumApiUtil.isHostBaseline(baselines[0])) {
         throw new UpdateManagerException(String.format(
               "Baseline %d is not a host upgrade baseline.", baselineId));
      }

      UpgradeProductManager upgradeManager = vumService.getProductManager();
      UpgradeReleaseManager releaseManager = vumService.getReleaseManager();
      UpgradeRelease esxiImage = releaseManager
         .getUpgradeRelease(((HostUpgradeBaselineSpec) baselines[0].spec).upgradeReleaseKey);
      return getImage(esxiImage, upgradeManager.getAvailableProduct(), releaseManager);
   }

   /**
    * The returned model always has its key set. When no product matches the release, every other
    * field is left unset and the model is returned at once.
    */
   private static ImageModel getImage(UpgradeRelease upgradeRelease,
         UpgradeProduct[] availableProducts, UpgradeReleaseManager releaseManager) {
      ImageModel imageModel = new ImageModel();
      imageModel.key = upgradeRelease.key;
      UpgradeProduct upgradeProduct =
            getUpgradeProductByReleaseKey(imageModel.key, availableProducts, releaseManager);
      if (upgradeProduct == null) {
         return imageModel;
      }
      imageModel.name = upgradeProduct.profileName;
      imageModel.product = upgradeProduct.name;
      imageModel.version = upgradeProduct.version;
      imageModel.vendor = upgradeProduct.vendor;
      // The build number goes through longValue and then becomes decimal text; for example, build
      // 12345 becomes "12345".
      imageModel.build = Long.toString(upgradeProduct.build.longValue());
      imageModel.acceptanceLevel = upgradeProduct.acceptanceLevel;
      imageModel.creationDate = upgradeProduct.dateOfRelease.getTime();
      // Each software package of the product becomes one SoftwarePackageModel, and the list keeps
      // the product's package order.
      imageModel.packages = Arrays.stream(upgradeProduct.softwarePackages).map(pkg -> {
         SoftwarePackageModel sp = new SoftwarePackageModel();
         sp.name = pkg.name;
         sp.vendor = pkg.vendor;
         sp.version = pkg.version;
         sp.acceptanceLevel = pkg.acceptanceLevel;
         sp.creationDate = pkg.dateOfRelease.getTime();
         sp.size = pkg.size;
         return sp;
      }).collect(Collectors.toList());

      return imageModel;
   }

   /**
    * The whole product list is scanned without breaking, so when several products share the
    * release key the last one wins. For example, if products A and B both carry key r1, B is
    * returned. If none matches, the first product that the release manager reports for the key is
    * used. The method returns null when both sources come up empty.
    */
   static UpgradeProduct getUpgradeProductByReleaseKey(String releaseKey,
         UpgradeProduct[] availableProducts, UpgradeReleaseManager releaseManager)
            throws InvalidArgument {
      UpgradeProduct upgradeProduct = null;
      for (UpgradeProduct product: availableProducts) {
         if (product.upgradeReleaseKey.equals(releaseKey)) {
            upgradeProduct = product;
         }
      }
      // The remote call to upgradeProductsForRelease happens only when the local list held no
      // match, so releases that are already known cost no extra request.
      if (upgradeProduct == null) {
         UpgradeProduct[] productsForRelease =
               releaseManager.upgradeProductsForRelease(releaseKey);
         if (productsForRelease != null && productsForRelease.length > 0) {
            upgradeProduct = productsForRelease[0];
         }
      }
      return upgradeProduct;
   }
}
