/*
 * Serves update-manager upgrade data to a query layer: ESXi upgrade images, virtual-appliance
 * upgrades and their vendor/product/version option lists, EULA text and status, software packages,
 * baseline upgrade details and VM Tools upgrade options. Most public methods take the server GUID
 * from a URI reference, get an UpdateManagerService for it from the provider held by the base
 * class, call its managers, and convert the results into model objects through private static
 * helpers. The two methods that take inventory entities query VM properties through the injected
 * QueryExecutor and QuerySpecBuilder instead, so both setters must be called before those methods
 * run. The Tools-options method also calls the update manager service to relabel appliance VMs. No
 * state is shared between calls besides these two collaborators and the inherited provider.
 */
package com.vmware.vum.dataservice.impl;

import com.vmware.vim.binding.integrity.BaselineInfo;
import com.vmware.vim.binding.integrity.BaselineManager;
import com.vmware.vim.binding.integrity.EntityToolsUpgradeOption;
import com.vmware.vim.binding.integrity.EulaManager;
import com.vmware.vim.binding.integrity.EulaManager.EulaStatus;
import com.vmware.vim.binding.integrity.HostUpgradeBaselineInfo;
import com.vmware.vim.binding.integrity.UpgradeProductManager;
import com.vmware.vim.binding.integrity.UpgradeProductManager.SoftwarePackage;
import com.vmware.vim.binding.integrity.UpgradeProductManager.UpgradeProduct;
import com.vmware.vim.binding.integrity.UpgradeReleaseManager;
import com.vmware.vim.binding.integrity.UpgradeReleaseManager.UpgradeRelease;
import com.vmware.vim.binding.integrity.VirtApplianceManager;
import com.vmware.vim.binding.integrity.va.UpgradeBaselineSelector;
import com.vmware.vim.binding.integrity.va.UpgradeBaselineSelector.UpgradeAction;
import com.vmware.vim.binding.integrity.va.UpgradeBaselineSpec;
import com.vmware.vim.binding.integrity.va.VAChangelog;
import com.vmware.vim.binding.integrity.va.VAUpgradeInfo;
import com.vmware.vim.binding.vim.ClusterComputeResource;
import com.vmware.vim.binding.vim.Datacenter;
import com.vmware.vim.binding.vim.Folder;
import com.vmware.vim.binding.vim.HostSystem;
import com.vmware.vim.binding.vim.VirtualApp;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vim.vm.ToolsConfigInfo.UpgradePolicy;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.Constraint;
import com.vmware.vise.data.common.NameValuePair;
import com.vmware.vise.data.query.Comparator;
import com.vmware.vise.data.query.Conjoiner;
import com.vmware.vise.data.query.PropertyConstraint;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.QuerySpec;
import com.vmware.vise.data.query.RelationalConstraint;
import com.vmware.vise.data.query.ResultSet;
import com.vmware.vise.data.query.type;
import com.vmware.vise.data.query.util.QueryExecutor;
import com.vmware.vise.data.query.util.QuerySpecBuilder;
import com.vmware.vise.util.ArrayUtil;
import com.vmware.vise.util.FormatUtil;
import com.vmware.vise.util.StringUtil;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vum.Utils;
import com.vmware.vum.VumRefUtil;
import com.vmware.vum.client.adapters.updatemanager.EnumDescriptionProvider;
import com.vmware.vum.client.adapters.updatemanager.UpdateManagerService;
import com.vmware.vum.client.adapters.updatemanager.UpdateManagerServiceProvider;
import com.vmware.vum.model.EntityToolsUpgradeOptionData;
import com.vmware.vum.model.EntityToolsUpgradeOptionQueryParam;
import com.vmware.vum.model.upgrade.host.SoftwarePackageData;
import com.vmware.vum.model.upgrade.host.UpgradeReleaseData;
import com.vmware.vum.model.upgrade.va.VaChangeLogData;
import com.vmware.vum.model.upgrade.va.VaUpgradeData;
import com.vmware.vum.model.upgrade.va.VaUpgradeOptionsData;
import com.vmware.vum.util.BaselineUtil;
import com.vmware.vum.util.EsxiImagesUtil;
import com.vmware.vum.util.UpgradesUtil;
import com.vmware.vum.util.VumUtil;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class UpgradesPropertyProviderAdapterImpl extends BasePropertyProviderAdapterImpl {
    private static final String PROP_TEMPLATE = "config.template";
    private static final String PROP_UPGRADE_POLICY = "config.tools.toolsUpgradePolicy";
    /**
     * VM properties fetched for every VM by getEntityToolsUpgradeOptions; each one is read by its
     * own branch in that method's per-VM loop, so a property added here has no effect until a
     * branch there reads it.
     */
    private static final String[] PROPS_PER_VM = {
       "name", "primaryIconId", PROP_TEMPLATE, PROP_UPGRADE_POLICY, "summary.config.product.version"
    };

    /**
     * Null until setQueryExecutor is called; only getIsToolsAutoUpgradeUpdateApplicable and
     * getEntityToolsUpgradeOptions use it.
     */
    private QueryExecutor _queryExecutor;
    /**
     * Null until setQueryBuilder is called; only getIsToolsAutoUpgradeUpdateApplicable uses it, to
     * build the container query.
     */
    private QuerySpecBuilder _queryBuilder;

    public UpgradesPropertyProviderAdapterImpl(UpdateManagerServiceProvider serviceProvider) {
       // The provider is kept by the base class and reached through
       // getUpdateManagerServiceProvider() in every method that needs a server.
       super(serviceProvider);
    }

    /**
     * Sets the query executor
     *
     */
    public void setQueryExecutor (final QueryExecutor anExecutor) {
       this._queryExecutor = anExecutor;
    }

    /**
     * Sets the query builder
     *
     */
    public void setQueryBuilder (final QuerySpecBuilder aBuilder) {
       this._queryBuilder = aBuilder;
    }

   /**
    *
    * @param vumRef
    * @return ESXi host upgrade images
    * @throws URISyntaxException
    */
   @type("vum:VcIntegrity")
   public UpgradeReleaseData[] getEsxiImages(URI vumRef) throws URISyntaxException, Exception {
      // The GUID picks which update manager server is asked; every later call in this method goes
      // to that one service.
      String serverGuid = VumRefUtil.getServerGuid(vumRef);
      UpdateManagerService vumService = getUpdateManagerServiceProvider().getService(serverGuid);
      UpgradeReleaseManager releaseManager = vumService.getUpgradeReleaseManager();
      UpgradeRelease[] esxiImages = releaseManager.getAvailableReleases();
      // No releases yields null rather than an empty array, so callers must test for null.
      if (ArrayUtil.isNullOrEmpty(esxiImages)) {
         return null;
      }
      UpgradeReleaseData[] esxiImagesData = new UpgradeReleaseData[esxiImages.length];
      int index = 0;
      // Available products, the enum description provider and all baselines are fetched once here
      // and shared by every image in the loop, so each image needs no extra server calls except
      // for the fallback lookup in getUpgradeProductByReleaseKey.
      UpgradeProductManager upgradeManager = vumService.getUpgradeProductManager();
      UpgradeProduct[] availableUpgradeProducts = upgradeManager.getAvailableProduct();
      EnumDescriptionProvider enumDescProvider = vumService.getEnumDescriptionProvider();
      BaselineInfo[] allBaselines = vumService.getBaselineManager().getBaseline();
      // The output keeps the release order: three releases fill indexes 0, 1 and 2 in the order
      // the release manager returned them.
      for (UpgradeRelease esxiImage : esxiImages) {
         UpgradeReleaseData esxiImageData = getUpgradeProductData(esxiImage, availableUpgradeProducts, releaseManager,
               enumDescProvider, allBaselines, serverGuid);
         esxiImagesData[index++] = esxiImageData;
      }
      return esxiImagesData;
   }

   /**
    *
    * @param vumRef
    * @return available VA upgrades
    * @throws URISyntaxException
    */
   @type("vum:VcIntegrity")
   public VaUpgradeData[] getVaUpgrades(URI vumRef) throws URISyntaxException, Exception {
      String serverGuid = VumRefUtil.getServerGuid(vumRef);
      UpdateManagerService vumService = getUpdateManagerServiceProvider().getService(serverGuid);
      VirtApplianceManager vaManager = vumService.getVirtualApplianceManager();
      VAUpgradeInfo[] vaUpgrades = vaManager.getAvailableVAUpgrades();
      // As with ESXi images, no upgrades gives null, not an empty array.
      if (ArrayUtil.isNullOrEmpty(vaUpgrades)) {
         return null;
      }
      VaUpgradeData[] vaUpgradesData = new VaUpgradeData[vaUpgrades.length];
      int index = 0;
      // Each upgrade is converted independently by getVaUpgradeData, which also resolves its EULA
      // texts and change log.
      for (VAUpgradeInfo vaUpgrade : vaUpgrades) {
         VaUpgradeData vaUpgradeData = getVaUpgradeData(vaUpgrade);
         vaUpgradesData[index++] = vaUpgradeData;
      }
      return vaUpgradesData;
   }

   /**
    *
    * @param server
    * @return vendors-products-versions correlation data, including the "any vendor/product" entries
    * @throws URISyntaxException
    */
   @type("vum:VcIntegrity")
   public VaUpgradeOptionsData getVaUpgradeOptions(URI server) throws URISyntaxException, Exception {
      String serverGuid = VumRefUtil.getServerGuid(server);
      UpdateManagerService vumService = getUpdateManagerServiceProvider().getService(serverGuid);
      VirtApplianceManager vaManager = vumService.getVirtualApplianceManager();
      // result object
      VaUpgradeOptionsData result = new VaUpgradeOptionsData();
      // The result is a chain of lookups: vendors is a flat list of name/uid pairs, products maps
      // a vendor uid to its product pairs, and versions maps a product uid to its version pairs.
      result.vendors = new ArrayList<>();
      result.products = new HashMap<>();
      result.versions = new HashMap<>();
      // first data: "any vendor/product" with ids
      String anyVendorUid = vaManager.getAnyVendorUuid();
      String anyProductUid = vaManager.getAnyProductRid();
      // The "any" entries carry the manager's own uuid/rid values, so they are keyed like real
      // vendors and products in the maps below.
      NameValuePair anyVendor = new NameValuePair(VumUtil.getLocalizedString("upgradeOptions.vendor.anyVendor"), anyVendorUid);
      NameValuePair anyProduct = new NameValuePair(VumUtil.getLocalizedString("upgradeOptions.product.anyProduct"), anyProductUid);
      // version for any product
      NameValuePair latestVersion = new NameValuePair(VumUtil.getLocalizedString("upgradeOptions.version.latest"),
            UpgradeAction.Latest.name());
      NameValuePair dontUpgradeVersion = new NameValuePair(VumUtil.getLocalizedString("upgradeOptions.version.dontUpgrade"),
            UpgradeAction.DontUpgrade.name());
      // anyVendor and anyProduct are also exposed as separate fields so they can be told apart
      // from real entries.
      result.anyVendor = anyVendor;
      result.anyProduct = anyProduct;
      result.vendors.add(anyVendor);
      // The any-vendor key leads only to the any-product entry, and the any-product key leads only
      // to Latest and DontUpgrade.
      result.products.put(anyVendorUid, new ArrayList<NameValuePair>());
      result.versions.put(anyProductUid, new ArrayList<NameValuePair>());
      result.products.get(anyVendorUid).add(anyProduct);
      result.versions.get(anyProductUid).add(latestVersion);
      result.versions.get(anyProductUid).add(dontUpgradeVersion);
      // process available VA upgrades
      VAUpgradeInfo[] vaUpgrades = vaManager.getAvailableVAUpgrades();
      // With no upgrades the result still holds the "any" entries built above, never null.
      if (ArrayUtil.isNullOrEmpty(vaUpgrades)) {
         return result;
      }
      // to prevent multiple products and multiple vendors, but correlate products and versions
      Set<String> processedVendors = new HashSet<String>();
      Set<String> processedProducts = new HashSet<String>();
      for (VAUpgradeInfo vaUpgrade : vaUpgrades) {
         // special vendors sublist
         String vendorUid = vaUpgrade.productId.vendorUuid;
         // A vendor's list is created the first time its uuid appears, and starts with the shared
         // any-product pair so every vendor offers "any product".
         if (!processedVendors.contains(vendorUid)) {
            processedVendors.add(vendorUid);
            result.vendors.add(new NameValuePair(vaUpgrade.vendorName, vendorUid));
            // a list for the vendor
            result.products.put(vendorUid, new ArrayList<NameValuePair>());
            // add an "any" product for the vendor
            result.products.get(vendorUid).add(anyProduct);
         }
         // special products list
         String productUid = vaUpgrade.productId.productRid;
         // Products are tracked by rid alone, so a rid already seen under one vendor is not added
         // again under another vendor.
         if (!processedProducts.contains(productUid)) {
            processedProducts.add(productUid);
            // The vendor's list always exists here, because the block above creates it on the
            // vendor's first appearance, in this iteration or an earlier one.
            result.products.get(vendorUid).add(new NameValuePair(vaUpgrade.productName, productUid));
            // a list for the product
            result.versions.put(productUid, new ArrayList<NameValuePair>());
            // add "latest" and "dont upgrade" for the product
            result.versions.get(productUid).add(latestVersion);
            result.versions.get(productUid).add(dontUpgradeVersion);
         }
         // product versions
         result.versions.get(productUid).add(new NameValuePair(vaUpgrade.version, vaUpgrade.version));
      }
      return result;
   }

   /**
    * Retrieves VA upgrade eula details
    *
    * @param vumRef
    * @param vaUpgradeKey the VA upgrade key
    * @return a string array with EULA details
    * @throws Exception
    */
   @type("vum:VcIntegrity")
   public String[] getEula(URI vumRef, int vaUpgradeKey) throws Exception {
      String serverGuid = VumRefUtil.getServerGuid(vumRef);
      UpdateManagerService vumService = getUpdateManagerServiceProvider().getService(serverGuid);
      // Calls VMODL APIs
      EulaManager eulaManager = vumService.getEulaManager();
      // The key is passed straight to the EulaManager and its detail strings are returned
      // unchanged.
      return eulaManager.retrieveEulaDetails(vaUpgradeKey);
   }

   /**
    * @param vumRef
    * @param updateId
    * @return EulaManager.EulaStatus as a nameValuePair for eulaLink text
    * @throws Exception
    */
   @type("vum:VcIntegrity")
   public NameValuePair getEulaStatus(URI vumRef, Integer updateId) throws Exception {
       String serverGuid = VumRefUtil.getServerGuid(vumRef);
       UpdateManagerService vumService = getUpdateManagerServiceProvider().getService(serverGuid);
       // Calls VMODL APIs
       EulaManager eulaMgr = vumService.getEulaManager();
       EulaStatus eulaStatus = eulaMgr.getEulaState(updateId);

       NameValuePair result = new NameValuePair();
       // The value keeps the raw EulaStatus while the name gets a localized label for the link
       // text.
       result.value = eulaStatus;
       // Statuses are matched by case-insensitive string form; any status other than accepted or
       // not accepted gets an empty name instead of null.
       if (EulaManager.EulaStatus.EULA_ACCEPTED.toString().equalsIgnoreCase(eulaStatus.toString())) {
           result.name = VumUtil.getLocalizedString("vaUpgrade.eulaLink.accepted");
       } else if (EulaManager.EulaStatus.EULA_NOTACCEPTED.toString().equalsIgnoreCase(eulaStatus.toString())) {
           result.name = VumUtil.getLocalizedString("vaUpgrade.eulaLink.notAccepted");
       } else {
           result.name = "";
       }
       return result;
   }

   /**
    * @return an array of software packages
    */
   @type("vum:UpgradeRelease")
  public SoftwarePackageData[] getSoftwarePackages(URI ref) throws URISyntaxException, Exception {
      String serverGuid = VumRefUtil.getServerGuid(ref);
      // The value part of the release URI is the upgrade release key given to the release manager.
      String key = VumRefUtil.getValue(ref);
      // Calls VMODL APIs
      UpdateManagerService service = getUpdateManagerServiceProvider().getService(serverGuid);
      UpgradeReleaseManager releaseManager = service.getUpgradeReleaseManager();
      UpgradeProduct[] upgradeProducts = releaseManager.upgradeProductsForRelease(key);
      // Null is returned both when the release has no products and when its first product has no
      // packages.
      if (ArrayUtil.isNullOrEmpty(upgradeProducts)) {
         return null;
      }
      // Only the first product of the release supplies packages; any further products are ignored.
      SoftwarePackage[] softwarePackages = upgradeProducts[0].softwarePackages;
      if (ArrayUtil.isNullOrEmpty(softwarePackages)) {
         return null;
      }
      EnumDescriptionProvider enumDescProvider = service.getEnumDescriptionProvider();
      List<SoftwarePackageData> result = new ArrayList<SoftwarePackageData>(softwarePackages.length);
      for (SoftwarePackage softwarePackage : softwarePackages) {
         SoftwarePackageData packageData = getSoftwarePackageData(softwarePackage, enumDescProvider);
         result.add(packageData);
      }

      // The list keeps the server's package order, one data object per package.
      return ArrayUtil.toArray(result, SoftwarePackageData.class);
   }

   /**
    * @param vumRef uriRef to UpdateManager server
    * @param upgradeReleaseKey reference to upgrade release
    * @return a host upgrade data.
    */
   @type("vum:VcIntegrity")
  public UpgradeReleaseData getBaselineHostUpgradeDetails(URI vumRef, String upgradeReleaseKey) throws Exception {
      String serverGuid = VumRefUtil.getServerGuid(vumRef);
      UpdateManagerService vumService = getUpdateManagerServiceProvider().getService(serverGuid);
      // The product is found through getHostUpgradeProduct, and unlike getUpgradeProductData this
      // fills no build, release date or attached baselines.
      UpgradeProduct upgradeProduct = getHostUpgradeProduct(vumService, upgradeReleaseKey);
      if (upgradeProduct == null) {
         return null;
      }
      UpgradeReleaseData esxiImageData = new UpgradeReleaseData();
      // The key echoes the caller's release key instead of the key read from the product.
      esxiImageData.key = upgradeReleaseKey;
      esxiImageData.name = upgradeProduct.getProfileName();
      esxiImageData.product = upgradeProduct.getName();
      esxiImageData.version = upgradeProduct.getVersion();
      esxiImageData.vendor = upgradeProduct.getVendor();
      esxiImageData.acceptanceLevel = EsxiImagesUtil.getAcceptanceLevel(upgradeProduct.getAcceptanceLevel(),
            vumService.getEnumDescriptionProvider());
      return esxiImageData;
   }

   /**
    * Gets the collection of vaUpgradeRules for baseline.
    *
    * @param vumRef uriRef to Update Manager server
    * @param baselineId baseline id
    * @return collection of vaUpgradeRules.
    */
   @type("vum:VcIntegrity")
  public String[] getBaselineVaUpgradeDetails(URI vumRef, int baselineId) throws Exception {
      String serverGuid = VumRefUtil.getServerGuid(vumRef);
      UpdateManagerService vumService = getUpdateManagerServiceProvider().getService(serverGuid);
      BaselineManager baselineManager = vumService.getBaselineManager();
      // Only one id is requested, so the first element is taken as that baseline.
      BaselineInfo[] baselineInfos = baselineManager.get(new int[] { baselineId });
      BaselineInfo baselineInfo = baselineInfos[0];
      // The spec is cast through Object to UpgradeBaselineSpec; a baseline whose spec is of
      // another type makes this cast throw ClassCastException.
      UpgradeBaselineSpec spec = (UpgradeBaselineSpec) (Object) baselineInfo.getSpec();
      UpgradeBaselineSelector[] selectors = spec.getSelectors();
      String[] upgradeRules = new String[selectors.length];
      int index = 0;
      for (UpgradeBaselineSelector selector : selectors) {
         // Each selector becomes one rule text, in the same order as the selectors in the spec.
         final String vaUpgradeRule = BaselineUtil.getVaUpgradeRuleText(selector);
         upgradeRules[index++] = vaUpgradeRule;
      }
      return upgradeRules;
   }

   /**
    * Returns true when the VM itself, or at least one VM under the container, is connected and not
    * a template.
    */
   @type("Folder,Datacenter,ClusterComputeResource,HostSystem,VirtualApp,VirtualMachine")
   public Boolean getIsToolsAutoUpgradeUpdateApplicable(final ManagedObjectReference entityRef) throws Exception {
      boolean result = false;
      PropertyValue[] propValues = null;
      if (ManagedObjectUtil.isOfType(entityRef, VirtualMachine.class)) {
         boolean isTemplate = false;
         boolean isConnected = false;
         // For a single VM only the connection state and the template flag are read.
         final String[] propsPerVm = { "runtime.connectionState", PROP_TEMPLATE};
         propValues = _queryExecutor.getProperties(entityRef, propsPerVm);
         for (PropertyValue propValue : ArrayUtil.toSafe(propValues, PropertyValue.class)) {
            if ("runtime.connectionState".equals(propValue.propertyName)) {
               // The state is compared with "connected" ignoring case; any other state leaves the
               // VM treated as disconnected.
               isConnected = "connected".equalsIgnoreCase(propValue.value.toString());
            } else if (PROP_TEMPLATE.equals(propValue.propertyName)) {
               isTemplate = (Boolean) propValue.value;
            }
         }
         // Both conditions must hold; a missing property leaves its flag false, so a VM without a
         // connection state returns false.
         result = !isTemplate && isConnected;
      } else {
         // Folders reach their VMs through "allVms" and the other container types through "vm".
         final String relationName = ManagedObjectUtil.isOfType(entityRef, Folder.class) ? "allVms" : "vm";
         final PropertyConstraint isVmConstraint = _queryBuilder.createPropertyConstraint(
               VirtualMachine.class.getSimpleName(), PROP_TEMPLATE, Comparator.EQUALS, Boolean.FALSE);
         final PropertyConstraint isConnected = _queryBuilder.createPropertyConstraint(
               VirtualMachine.class.getSimpleName(), "runtime.connectionState", Comparator.EQUALS, "connected");
         // The three constraints are ANDed below, so only VMs linked to the entity by that
         // relation that are non-template and connected match.
         final RelationalConstraint childVmsContraint = _queryBuilder.createRelationalConstraint(
               relationName, _queryBuilder.createObjectIdentityConstraint(entityRef),
               true, VirtualMachine.class.getSimpleName());
         final Constraint finalConstraint = _queryBuilder.combineIntoSingleConstraint(
               new Constraint[] { childVmsContraint, isVmConstraint, isConnected}, Conjoiner.AND);
         // No properties are requested; the query only tells whether any matching VM exists.
         final QuerySpec querySpec = _queryBuilder.buildQuerySpec(finalConstraint, StringUtil.EMPTY_STRING_ARR);
         final ResultSet resultSet = _queryExecutor.getData(querySpec);
         // One matching item is enough to return true.
         result = !ArrayUtil.isNullOrEmpty(resultSet.items);
      }
      return result;
   }

   /**
    * Builds one option entry per non-template VM found from the entity or from param.vms, with
    * name, icon, type label and whether Tools upgrade at power cycle.
    */
   @type("Folder,Datacenter,ClusterComputeResource,HostSystem,VirtualApp,VirtualMachine")
   public EntityToolsUpgradeOptionData[] getEntityToolsUpgradeOptions(
         final ManagedObjectReference entity, final EntityToolsUpgradeOptionQueryParam param) throws Exception {
      PropertyValue[] toolsUpgradePolicyValues = null;
      // An explicit VM list in param takes precedence over the entity, whatever the entity's type.
      if (param != null && !ArrayUtil.isNullOrEmpty(param.vms)) {
         toolsUpgradePolicyValues = _queryExecutor.getProperties(param.vms, PROPS_PER_VM);
      } else if (ManagedObjectUtil.isOfType(entity, Folder.class)) {
         toolsUpgradePolicyValues = _queryExecutor.getPropertiesForRelatedObjects(entity, "allVms",
               VirtualMachine.class.getSimpleName(), PROPS_PER_VM);
      } else if (ManagedObjectUtil.isOfType(entity, Datacenter.class) ||
                 ManagedObjectUtil.isOfType(entity, ClusterComputeResource.class) ||
                 ManagedObjectUtil.isOfType(entity, HostSystem.class) ||
                 ManagedObjectUtil.isOfType(entity, VirtualApp.class)) {
         toolsUpgradePolicyValues = _queryExecutor.getPropertiesForRelatedObjects(entity, "vm",
               VirtualMachine.class.getSimpleName(), PROPS_PER_VM);
      } else if (ManagedObjectUtil.isOfType(entity, VirtualMachine.class)) {
         toolsUpgradePolicyValues = _queryExecutor.getProperties(entity, PROPS_PER_VM);
      }
      // Unlike the server-side lookups, no data yields an empty array instead of null; an entity
      // of any other type also ends here.
      if (ArrayUtil.isNullOrEmpty(toolsUpgradePolicyValues)) {
         return new EntityToolsUpgradeOptionData[0];
      }
      // Property values arrive flat, several per VM; the map groups them by VM so each VM is built
      // from its own values.
      final Map<ManagedObjectReference, ArrayList<PropertyValue>> propValuesMap = Utils
            .buildMoRefPropertyValueMap(toolsUpgradePolicyValues);
      final Map<ManagedObjectReference, Boolean> processedMap = new HashMap<ManagedObjectReference, Boolean>();
      final Map<ManagedObjectReference, EntityToolsUpgradeOptionData> pendingVAs = new HashMap<ManagedObjectReference,
            EntityToolsUpgradeOptionData>();
      final List<EntityToolsUpgradeOptionData> result = new ArrayList<EntityToolsUpgradeOptionData>();
      // The outer loop walks the flat values only to visit VMs in first-seen order; processedMap
      // makes sure each VM is built once even though it owns several values.
      for (PropertyValue propValue : toolsUpgradePolicyValues) {
         final ManagedObjectReference moref = (ManagedObjectReference) propValue.resourceObject;
         if (!processedMap.containsKey(moref)) {
            processedMap.put(moref, true);
            // Stays false when no template property is returned, so such a VM is still added.
            Boolean isTemplate = false;
            final EntityToolsUpgradeOptionData data = new EntityToolsUpgradeOptionData();
            data.upgradeOption = new EntityToolsUpgradeOption();
            data.upgradeOption.entity = moref;
            final ArrayList<PropertyValue> propValuesPerObject = propValuesMap.get(moref);
            for (PropertyValue valuePerObject : propValuesPerObject) {
               if ("name".equals(valuePerObject.propertyName)) {
                  data.name = (String) valuePerObject.value;
               } else if ("primaryIconId".equals(valuePerObject.propertyName)) {
                  data.primaryIconId = (String) valuePerObject.value;
               } else if (PROP_UPGRADE_POLICY.equals(valuePerObject.propertyName)) {
                  // True only when the policy value equals the upgradeAtPowerCycle constant name;
                  // any other or missing value leaves it false.
                  data.upgradeOption.toolsUpgradeOnPowerCycle = UpgradePolicy.upgradeAtPowerCycle.name()
                        .equals(valuePerObject.value);
               } else if (PROP_TEMPLATE.equals(valuePerObject.propertyName)) {
                  // A template ends the scan of its values at once and is never added to the
                  // result.
                  isTemplate = (Boolean) valuePerObject.value;
                  if (isTemplate) {
                     break;
                  }
                  // The "vm" label is set only when the template flag is present and false;
                  // appliances get it replaced later.
                  data.typeLabel = VumUtil.getLocalizedString("entityType.vm");
               } else if ("summary.config.product.version".equals(valuePerObject.propertyName)
                     && !StringUtil.isNullOrEmpty((String) valuePerObject.value)) {
                  // A non-empty product version makes the VM an appliance candidate; the same data
                  // object sits in the result, so later relabelling changes the returned entry.
                  pendingVAs.put(moref, data);
               }
            }
            if (!isTemplate) {
               result.add(data);
            }
         }
      }
      // The update manager is asked about appliances only when at least one candidate exists.
      if (pendingVAs.size() > 0) {
         final UpdateManagerService vumService = getUpdateManagerServiceProvider().getService(
               entity.getServerGuid());
         setVaRelatedProperties(pendingVAs, vumService);
      }
      return result.toArray(new EntityToolsUpgradeOptionData[0]);
   }

   /**
    * Returns the host upgrade that corresponds to the upgrade release
    *
    * @param vumService
    * @param upgradeReleaseKey
    * @return the matching upgrade product, or null if none is found
    */
   public UpgradeProduct getHostUpgradeProduct(UpdateManagerService vumService, String upgradeReleaseKey) {
       UpgradeProductManager upgradeManager = vumService.getUpgradeProductManager();
       UpgradeReleaseManager releaseManager = vumService.getUpgradeReleaseManager();

       // gets the selected upgrade image
       UpgradeRelease esxiImage = releaseManager.getUpgradeRelease(upgradeReleaseKey);

       // retrieve the upgrade image details
       return getUpgradeProductByReleaseKey(esxiImage.getKey(),
             upgradeManager.getAvailableProduct(), releaseManager);
   }

   private static UpgradeReleaseData getUpgradeProductData(UpgradeRelease esxiImage,
         UpgradeProduct[] availableUpgradeProducts, UpgradeReleaseManager releaseManager,
         EnumDescriptionProvider enumDescProvider, BaselineInfo[] allBaselines, String serverGuid) {
      UpgradeReleaseData esxiImageData = new UpgradeReleaseData();
      esxiImageData.key = esxiImage.getKey();
      UpgradeProduct upgradeProduct = getUpgradeProductByReleaseKey(esxiImageData.key, availableUpgradeProducts,
            releaseManager);
      esxiImageData.name = upgradeProduct.getProfileName();
      esxiImageData.product = upgradeProduct.getName();
      esxiImageData.version = upgradeProduct.getVersion();
      esxiImageData.vendor = upgradeProduct.getVendor();
      // A missing build becomes an empty string rather than null.
      esxiImageData.build = (upgradeProduct.getBuild() != null) ? upgradeProduct.getBuild().toString() : "";
      esxiImageData.acceptanceLevel = EsxiImagesUtil.getAcceptanceLevel(upgradeProduct.getAcceptanceLevel(),
            enumDescProvider);
      esxiImageData.creationDate = upgradeProduct.getDateOfRelease();
      // Baselines attached to this release are found by release key among all baselines fetched
      // once by getEsxiImages.
      List <HostUpgradeBaselineInfo> attachedBaselines = EsxiImagesUtil .getAttachedBaselines(esxiImageData.key, allBaselines);
      esxiImageData.attachedBaselines = new NameValuePair[attachedBaselines.size()];
      int index = 0;
      for (HostUpgradeBaselineInfo binfo : attachedBaselines) {
         esxiImageData.attachedBaselines[index] = new NameValuePair();
         esxiImageData.attachedBaselines[index].name = binfo.spec.name;
         // Each attached baseline becomes a pair of its spec name and a vum:Baseline reference
         // built from the server GUID and baseline key.
         esxiImageData.attachedBaselines[index].value = VumRefUtil.newReference("vum:Baseline", serverGuid, binfo.key);
         ++index;
      }
      return esxiImageData;
   }

   private static UpgradeProduct getUpgradeProductByReleaseKey(String upgradeReleaseKey,
         UpgradeProduct[] availableUpgradeProducts, UpgradeReleaseManager releaseManager) {
      UpgradeProduct upgradeProduct = null;
      // gets the product that corresponds to the upgrade image
      for (UpgradeProduct product : availableUpgradeProducts) {
         if (product.getUpgradeReleaseKey().equals(upgradeReleaseKey)) {
            upgradeProduct = product;
         }
      }
      if (upgradeProduct == null) {
         // Case in which the product is not found in available products, but there's a corresponding upgrade release
         UpgradeProduct[] productsForRelease = releaseManager.upgradeProductsForRelease(upgradeReleaseKey);
         if (productsForRelease.length > 0) {
            upgradeProduct = productsForRelease[0];
         }
      }
      return upgradeProduct;
   }

   private static SoftwarePackageData getSoftwarePackageData(SoftwarePackage softwarePackage,
         EnumDescriptionProvider enumDescProvider) {
      SoftwarePackageData packageData = new SoftwarePackageData();
      packageData.name = softwarePackage.getName();
      packageData.version = softwarePackage.getVersion();
      packageData.vendor = softwarePackage.getVendor();
      packageData.acceptanceLevel = EsxiImagesUtil.getAcceptanceLevel(softwarePackage.getAcceptanceLevel(),
            enumDescProvider);
      packageData.creationDate = softwarePackage.getDateOfRelease();
      // The size is kept in bytes and also as a display string produced by FormatUtil.
      packageData.sizeInB = softwarePackage.getSize().longValue();
      packageData.sizeFormatted = FormatUtil.getStorageFormatted(packageData.sizeInB, 1, -1);
      return packageData;
   }

   private static VaUpgradeData getVaUpgradeData(VAUpgradeInfo vaUpgrade) {
       VaUpgradeData vaUpgradeData = new VaUpgradeData();
       vaUpgradeData.key = vaUpgrade.getKey();
       vaUpgradeData.name = vaUpgrade.getSummary();
       vaUpgradeData.vendor = vaUpgrade.getVendorName();
       vaUpgradeData.product = vaUpgrade.getProductName();
       vaUpgradeData.version = vaUpgrade.getVersionString();
       vaUpgradeData.releaseDate = vaUpgrade.getReleaseDate();
       vaUpgradeData.changeLog = UpgradesPropertyProviderAdapterImpl.getVaChangeLogData(vaUpgrade.getChangeLog());

       String eulaLinkText = null;
       String eulaStatusText = null;
       EulaStatus eulaStatus = vaUpgrade.getEulaStatus();
       // Link and status texts are set only for accepted and not-accepted; any other status leaves
       // both null while the raw status is still copied.
       switch (eulaStatus) {
       case EULA_ACCEPTED:
           eulaLinkText = VumUtil.getLocalizedString("vaUpgrade.eulaLink.label");
           eulaStatusText = VumUtil.getLocalizedString("vaUpgrade.eulaLink.accepted");
           break;
       case EULA_NOTACCEPTED:
           eulaLinkText = VumUtil.getLocalizedString("vaUpgrade.eulaLink.label");
           eulaStatusText = VumUtil.getLocalizedString("vaUpgrade.eulaLink.notAccepted");
           break;
       default:
           break;
       }
       vaUpgradeData.eulaLinkText = eulaLinkText;
       vaUpgradeData.eulaStatusText = eulaStatusText;
       vaUpgradeData.eulaStatus = eulaStatus;
       return vaUpgradeData;
   }

   private static VaChangeLogData[] getVaChangeLogData(VAChangelog[] changeLogs) {
       // A null change log gives null; an empty one gives an empty array.
       if (changeLogs == null) {
           return null;
       }
       VaChangeLogData[] result = new VaChangeLogData[changeLogs.length];
       for (int i = 0; i < changeLogs.length; i++) {
           VaChangeLogData changeLogData = new VaChangeLogData();
           VAChangelog changeLog = changeLogs[i];
           changeLogData.name = changeLog.description;
           changeLogData.referenceId = changeLog.referenceId;
           changeLogData.referenceType = changeLog.referenceType;
           changeLogData.referenceUrl = changeLog.referenceUrl;
           changeLogData.introducedVersion = changeLog.introducedVersion;

           // Category and severity arrive as strings holding an enum position, which becomes a
           // constant name and then a localization key; "1" gives the second CategoryType
           // constant, then "VAChangelog.CategoryType." plus its name.
           String category = getEnumName(VAChangelog.CategoryType.values(), changeLog.category);
           changeLogData.category = VumUtil.getLocalizedString("VAChangelog.CategoryType." + category);
           String severity = getEnumName(VAChangelog.SeverityType.values(), changeLog.severity);
           changeLogData.severity = VumUtil.getLocalizedString("VAChangelog.SeverityType." + severity);

           result[i] = changeLogData;
       }
       return result;
   }

   private static String getEnumName(Enum<?>[] enums, String enumValue) {
       // The value must parse as an integer, else Integer.valueOf throws NumberFormatException.
       Integer pos = Integer.valueOf(enumValue);
       // A position past the last constant returns null; a negative position is not checked here
       // and makes the array access throw.
       if (pos.intValue() >= enums.length) {
           return null;
       }
       return enums[pos.intValue()].name();
   }

   private static void setVaRelatedProperties(final Map<ManagedObjectReference,
         EntityToolsUpgradeOptionData> pendingVAs, final UpdateManagerService vumService) {
      // The candidates are the VMs whose product version was non-empty in
      // getEntityToolsUpgradeOptions.
      final Set<ManagedObjectReference> vms = pendingVAs.keySet();
      // Only the keys of the affiliation map are used, as the set of candidates the update manager
      // reports as appliances.
      final Set<ManagedObjectReference> vas = UpgradesUtil.getVaAffiliation(vms, vumService).keySet();
      for (ManagedObjectReference vm : vms) {
         if (vas.contains(vm)) {
            final EntityToolsUpgradeOptionData data = pendingVAs.get(vm);
            // Replaces the "vm" label on the shared data object, so the array already built by the
            // caller shows "appliance".
            data.typeLabel = VumUtil.getLocalizedString("entityType.appliance");
         }
      }
   }
}
