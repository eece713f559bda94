/*
 * Supplies the data behind remediation and staging for a selected inventory entity. It decides
 * whether staging or remediation applies, lists the baselines and baseline groups that can be
 * used, and resolves the hosts, VMs and patches those baselines affect. Each public getter picks
 * the update manager service by the entity's server GUID, queries its baseline, compliance and
 * update managers, and joins the answers with inventory properties read through the shared
 * QueryExecutor. Hosts and patches go through getHosts and getPatches with a staging flag. The VM
 * path builds VmRemediationInfo entries, drops those the user may not remediate, then fills
 * appliance details in bulk.
 */
package com.vmware.vum.dataservice.impl;

import com.vmware.vim.binding.integrity.BaselineAttribute;
import com.vmware.vim.binding.integrity.BaselineComplianceStatus;
import com.vmware.vim.binding.integrity.BaselineGroupComplianceStatus;
import com.vmware.vim.binding.integrity.BaselineGroupManager;
import com.vmware.vim.binding.integrity.BaselineInfo;
import com.vmware.vim.binding.integrity.BaselineManager;
import com.vmware.vim.binding.integrity.ComplianceStatusManager;
import com.vmware.vim.binding.integrity.HostUpgradeBaselineSpec;
import com.vmware.vim.binding.integrity.PlatformInfo;
import com.vmware.vim.binding.integrity.SoftwareUpdate;
import com.vmware.vim.binding.integrity.SoftwareUpdateInfo;
import com.vmware.vim.binding.integrity.UpdateBaselineInfo;
import com.vmware.vim.binding.integrity.UpdateManager;
import com.vmware.vim.binding.integrity.UpgradeProductManager;
import com.vmware.vim.binding.integrity.VUMTaskManager;
import com.vmware.vim.binding.integrity.VirtApplianceInfo;
import com.vmware.vim.binding.integrity.va.VAUpgradeInfo;
import com.vmware.vim.binding.vim.ClusterComputeResource;
import com.vmware.vim.binding.vim.Datacenter;
import com.vmware.vim.binding.vim.Folder;
import com.vmware.vim.binding.vim.HostSystem;
import com.vmware.vim.binding.vim.VirtualApp;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vim.fault.NotFound;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fault.InvalidArgument;
import com.vmware.vise.data.ParameterSpec;
import com.vmware.vise.data.common.NameValuePair;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.QuerySpec;
import com.vmware.vise.data.query.ResultItem;
import com.vmware.vise.data.query.ResultSet;
import com.vmware.vise.data.query.type;
import com.vmware.vise.data.query.util.QueryExecutor;
import com.vmware.vise.data.query.util.QuerySpecBuilder;
import com.vmware.vise.util.ArrayUtil;
import com.vmware.vise.util.feature.FeatureStateService;
import com.vmware.vise.util.feature.names.Feature;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vum.Utils;
import com.vmware.vum.client.adapters.updatemanager.EnumDescriptionProvider;
import com.vmware.vum.client.adapters.updatemanager.UpdateManagerService;
import com.vmware.vum.client.adapters.updatemanager.UpdateManagerServiceProvider;
import com.vmware.vum.model.RemediationBaselineData;
import com.vmware.vum.model.patches.SoftwareUpdateInfoData;
import com.vmware.vum.model.remediation.BaselineGroupAndTypeData;
import com.vmware.vum.model.remediation.BaselineGroupAndTypeSpec;
import com.vmware.vum.model.remediation.HostStageInfo;
import com.vmware.vum.model.remediation.PatchesForHostsQueryParameter;
import com.vmware.vum.model.remediation.VmRemediationInfo;
import com.vmware.vum.util.BaselineUtil;
import com.vmware.vum.util.PatchesUtil;
import com.vmware.vum.util.RemediationUtil;
import com.vmware.vum.util.UpgradesUtil;
import com.vmware.vum.util.VumUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Property provider adapter for remediation process.
 */
public class RemediationPropertyProviderAdapterImpl extends
		BasePropertyProviderAdapterImpl {

	/**
	 * Relation name given to getPropertyForRelatedObjects to reach the hosts beneath a container
	 * such as a cluster, datacenter or folder.
	 */
	private final static String HOST_PROP = "host";

	/**
	 * Relation name used to reach the VMs beneath a VM folder or a vApp when checking their
	 * connection states.
	 */
	private final static String VM_PROP = "vm";

	/**
	 * Property asked for each VM in filterOutObjectsByPrivilege; the privilege IDs travel as its
	 * query parameter and the answer comes back as a boolean per VM.
	 */
	private final static String HAS_PRIVILEGES_PROP = "hasPrivileges";

	/**
	 * Host properties fetched in getHosts for every non-compliant host and handed unchanged to
	 * RemediationUtil.buildHostStagingDatas, which reads them when building each HostStageInfo.
	 */
	private final static String[] HOST_INFO_PROPS = new String[] {
			"name",
			"primaryIconId",
			"summary.config.product",
			"isStandalone",
			"runtime.connectionState",
			"grantedPrivileges" };

	/**
	 * VM hardware version property; its value is also appended to "hwVersion." to form the key of
	 * the localized version label.
	 */
	private final static String VM_VERSION_PROP = "config.version";

	/**
	 * Properties read for each affected VM. The connection state decides whether the VM is kept at
	 * all, and a non-null product version marks the VM as a virtual appliance candidate for later
	 * bulk processing.
	 */
	private final static String[] VM_INFO_PROPS = new String[] {
			"name",
			"primaryIconId",
			"runtime.connectionState",
			VM_VERSION_PROP, 
			"summary.config.product.version" };

	/**
	 * Statuses passed to every queryBaselineStatus call, so only entities that are not compliant,
	 * unknown or incompatible come back; fully compliant hosts and VMs never reach the host or VM
	 * lists.
	 */
	private final static String[] BASELINE_COMPLIANCE_STATUSES = new String[] {
			BaselineComplianceStatus.Status.NotCompliant.toString(),
			BaselineComplianceStatus.Status.Unknown.toString(),
			BaselineComplianceStatus.Status.Incompatible.toString() };

	/**
	 * Shared by all getters for inventory property reads, and handed to
	 * filterOutObjectsByPrivilege for the privilege query.
	 */
	private final QueryExecutor _queryExecutor;
	/**
	 * Not final because it is injected after construction through setQueryBuilder; it stays null
	 * until then, and getTargetVmsForRemediation needs it for the privilege query.
	 */
	private QuerySpecBuilder _queryBuilder;
	/**
	 * Passed through to BaselineUtil.newBaselineDataForRemediation whenever baseline data for
	 * remediation is built.
	 */
	private final UpgradesPropertyProviderAdapterImpl _upgradesPropertyProvider;
	/**
	 * Read in getHosts on every call to find whether the LoadEsx feature is enabled, which is then
	 * handed to the host data builder.
	 */
	private final FeatureStateService _featureStateService;

	public RemediationPropertyProviderAdapterImpl(
			UpdateManagerServiceProvider updateManagerServiceProvider,
			QueryExecutor queryExecutor,
			UpgradesPropertyProviderAdapterImpl upgradesPropertyProviderAdapter,
			FeatureStateService featureStateService) {
		// The base class keeps the service provider; every method later asks it, through
		// getUpdateManagerServiceProvider, for the service that belongs to the entity's server
		// GUID.
		super(updateManagerServiceProvider);

		_queryExecutor = queryExecutor;

		_upgradesPropertyProvider = upgradesPropertyProviderAdapter;
		_featureStateService = featureStateService;
	}

	/**
	 * Injects the QuerySpecBuilder
	 */
	public void setQueryBuilder(QuerySpecBuilder queryBuilder) {
		_queryBuilder = queryBuilder;
	}

	/**
	 * Determines if there are baselines for staging attached to the passed
	 * entity (Host, Cluster, Datacenter)
	 * 
	 * @param entityRef
	 * @return true if there are baselines that can be used for staging for the
	 *         passed entity; otherwise returns false
	 * @throws Exception
	 */
	@type("HostSystem,Datacenter,ClusterComputeResource,Folder")
	public Boolean getIsStagingApplicable(ManagedObjectReference entityRef)
			throws Exception {

		// Stays false unless a connection state equal to "connected", compared without regard to
		// case, is seen.
		boolean hasConnectedHosts = false;

		// If the entity is Host then check only it's connection state
		if (!ManagedObjectUtil.isOfType(entityRef, "HostSystem")) {
			// If the entity is container for Host(s), get all hosts that are
			// connected.
			PropertyValue[] propValues = _queryExecutor
					.getPropertyForRelatedObjects(entityRef, HOST_PROP,
							"HostSystem",
							"runtime.connectionState");
			// ArrayUtil.toSafe lets a null answer be looped over as empty, so a container with no
			// hosts leaves the flag false and the method returns false.
			for (PropertyValue propValue : ArrayUtil.toSafe(propValues,
					PropertyValue.class)) {
				// One connected host is enough, so the loop stops at the first match instead of
				// reading the rest.
				if ("connected".equalsIgnoreCase(propValue.value.toString())) {
					hasConnectedHosts = true;
					break;
				}
			}
		} else {
			// A single host needs only its own connection state; the value is cast to the host
			// connection state enum and compared by its string form.
			HostSystem.ConnectionState connectedState = (HostSystem.ConnectionState) _queryExecutor
					.getProperty(entityRef,
							"runtime.connectionState");

			if ("connected".equalsIgnoreCase(connectedState.toString())) {
				hasConnectedHosts = true;
			}
		}

		// We have at least one connected host
		// verify there're available baselines
		if (hasConnectedHosts) {
			// The baseline query runs only after a connected host is found, so an entity whose
			// hosts are all disconnected never causes a call to the update manager.
			RemediationBaselineData[] baselines = getStageableBaselines(entityRef);
			// A null or empty baseline array gives false; any stageable host baseline gives true.
			return !ArrayUtil.isNullOrEmpty(baselines);
		}

		return Boolean.FALSE;
	}

	/**
	 * Returns all baselines attached to passed entity that can be used for
	 * staging
	 * 
	 * @param entityRef
	 * @return baselines attached to the passed entity(Host, Cluster or
	 *         Datacenter) that can be used for staging
	 * @throws Exception
	 */
	@type("HostSystem,Datacenter,ClusterComputeResource,Folder")
	public RemediationBaselineData[] getStageableBaselines(
			ManagedObjectReference entityRef) throws Exception {

		// The server GUID selects which update manager service is asked, since each entity belongs
		// to exactly one server.
		String serverGuid = entityRef.getServerGuid();

		UpdateManagerService vumService = getUpdateManagerServiceProvider()
				.getService(serverGuid);
		BaselineManager baselineManager = vumService.getBaselineManager();

		// get all baselines attached to the entity
		BaselineManager.BaselinesSearchSpec searchSpec = new BaselineManager.BaselinesSearchSpec(
				true, true, true);
		// Each returned target baseline group carries the IDs of baselines attached to the entity;
		// the three flags of the search spec are all set to true.
		BaselineManager.TargetBaselineGroup[] assignedBaselines = baselineManager
				.queryForEntity(entityRef, searchSpec);
		// Nothing attached means nothing to stage, so an empty array is returned without further
		// queries.
		if (ArrayUtil.isNullOrEmpty(assignedBaselines)) {
			return new RemediationBaselineData[0];
		}

		// A set collapses IDs reported by several groups so each baseline is fetched and returned
		// once; for example groups holding [1, 2] and [2, 3] give {1, 2, 3}.
		Set<Integer> assignedBaselineKeys = new HashSet<>();
		for (BaselineManager.TargetBaselineGroup attachedBaseline : assignedBaselines) {
			int[] ids = attachedBaseline.getBaselineId();
			assignedBaselineKeys.addAll(Utils
					.intArrayToIntegerArrayList(ids));
		}
		// Groups can exist with no baseline IDs at all; in that case the fetch below is skipped.
		if (assignedBaselineKeys.isEmpty()) {
			return new RemediationBaselineData[0];
		}

		// get all baselines data
		BaselineInfo[] baselines = baselineManager.get(Utils.toIntArray(assignedBaselineKeys));
		List<RemediationBaselineData> result = new ArrayList<RemediationBaselineData>();

		// The result keeps the order of the array returned by baselineManager.get.
		for (BaselineInfo bInfo : baselines) {
			// filter only update baselines targeted to Hosts
			if (bInfo instanceof UpdateBaselineInfo
							&& SoftwareUpdateInfo.TargetType.HOST.toString().equalsIgnoreCase(bInfo.getSpec().getAttribute().getTargetType())) {
				// Only update baselines whose target type matches HOST, ignoring case, pass the
				// filter above; VM and appliance targeted baselines and non-update baselines are
				// dropped.
				result.add(BaselineUtil.newBaselineDataForRemediation(bInfo, vumService, _upgradesPropertyProvider));
			}
		}

		return ArrayUtil
				.toArray(result, RemediationBaselineData.class);
	}

	/**
	 * Returns all hosts that are affected by the passed baselines and can be
	 * staged
	 * 
	 * @param entityRef
	 * @param baselineIds
	 *            the baseline keys that are used for filtering hosts
	 * @return the eligible for remediation hosts from within the passed entity
	 * @throws Exception
	 */
	@type("HostSystem,Datacenter,ClusterComputeResource,Folder")
	public HostStageInfo[] getStageableHosts(ManagedObjectReference entityRef,
			Object[] baselineIds) throws Exception {

		// Shares the host lookup with getTargetHostsForRemediation; the true flag makes
		// RemediationUtil.buildHostStagingDatas apply staging rules.
		return getHosts(entityRef, baselineIds, true);
	}

	/**
	 * Returns all patches from within the passed entity that can be staged and
	 * are affected by the passed filter parameter
	 * 
	 * @param entityRef
	 * @param parameter
	 *            patch filter parameter
	 * @return the filtered patches data from within the passed entity
	 * @throws Exception
	 */
	@type("HostSystem,Datacenter,ClusterComputeResource,Folder")
	public SoftwareUpdateInfoData[] getStageablePatches(
			ManagedObjectReference entityRef,
			PatchesForHostsQueryParameter parameter) throws Exception {

		// With the staging flag set, patches in the Staged status are left out of each host's
		// statuses, as decided in getEntityUpdateStatusesByUpdateId.
		return getPatches(entityRef, parameter, true);
	}

	/**
	 * Determines if there are baselines attached to the passed entity and at
	 * least one of its update entities is connected
	 * 
	 * @param entityRef
	 *            the entity to search
	 * @return true if at least one of the update entities is connected and
	 *         baselines are attached to the passed entity. The update entities
	 *         are calculated as below: if current entity is host, than it self
	 *         is considered; if current entity is Vm, than it self is
	 *         considered; if current entity is vApp or VmFolder then all Vm's
	 *         within it are considered; for other cases (Datacenter, Cluster,
	 *         other folders) each host under the entity is considered.
	 * @throws Exception
	 */
	@type("Folder,Datacenter,ClusterComputeResource,HostSystem,VirtualApp,VirtualMachine")
	public Boolean getIsRemediationApplicable(ManagedObjectReference entityRef)
			throws Exception {

		// Set by whichever branch below matches the entity type; types that match no branch leave
		// it false, so the method returns false for them.
		boolean hasConnectedEntities = false;

		// A raw Class is used so it can be compared with the binding classes of each supported
		// entity type.
		@SuppressWarnings({ "unchecked", "rawtypes" })
		Class entityType = ManagedObjectUtil.getType(entityRef);
		if (HostSystem.class.equals(entityType)) {
			// If the entity is Host then check only if current host is
			// connected
			HostSystem.ConnectionState hostConnState = (HostSystem.ConnectionState) _queryExecutor
					.getProperty(entityRef,
							"runtime.connectionState");
			// A host counts on its own connection state; its children are not looked at.
			hasConnectedEntities = "connected".equalsIgnoreCase(hostConnState.toString());
		} else if (VirtualMachine.class.equals(entityType)) {
			// If the entity is VM then check only if current VM is connected
			VirtualMachine.ConnectionState vmConnState = (VirtualMachine.ConnectionState) _queryExecutor
					.getProperty(entityRef,
							"runtime.connectionState");
			// A VM likewise counts only on its own connection state.
			hasConnectedEntities = "connected".equalsIgnoreCase(vmConnState.toString());
		} else if (Folder.class.equals(entityType)) {
			// check for supported folders; only root, datacenter, host and VM folders are handled
			if (!ManagedObjectUtil.isRootFolder(entityRef)
					&& !ManagedObjectUtil.isDatacenterFolder(entityRef)
					&& !ManagedObjectUtil.isHostFolder(entityRef)
					&& !ManagedObjectUtil.isVmFolder(entityRef)){
				// Folders of any other kind are rejected with InvalidArgument instead of returning
				// false, so callers see an error for them.
				throw new InvalidArgument("Unexpected folder type for remediation: " + entityRef.getType());
			}

			// if current entity is 'VM and Template folder' get connection
			// states of all VM's underneath it
			// else get connection states of all hosts under it.
			PropertyValue[] propValues = null;
			// VM folders are judged by the VMs beneath them; root, datacenter and host folders are
			// judged by the hosts beneath them.
			if (ManagedObjectUtil.isVmFolder(entityRef)) {
				propValues = _queryExecutor.getPropertyForRelatedObjects(
						entityRef, VM_PROP, VirtualMachine.class.getName(),
						"runtime.connectionState");
			} else {
				propValues = _queryExecutor.getPropertyForRelatedObjects(
						entityRef, HOST_PROP, "HostSystem",
						"runtime.connectionState");
			}

			// Stops at the first connected entity; a null answer is looped over as empty.
			for (PropertyValue propValue : ArrayUtil.toSafe(propValues,
					PropertyValue.class)) {
				if ("connected".equalsIgnoreCase(propValue.value.toString())) {
					hasConnectedEntities = true;
					break;
				}
			}
		} else if (Datacenter.class.equals(entityType)
				|| ClusterComputeResource.class.equals(entityType)) {

			// If the entity is container (Cluster or Datacenter) get all hosts
			// that are connected.
			PropertyValue[] propValues = _queryExecutor
					.getPropertyForRelatedObjects(entityRef, HOST_PROP,
							"HostSystem",
							"runtime.connectionState");
			// Datacenters and clusters are judged by their hosts, stopping at the first connected
			// one.
			for (PropertyValue propValue : ArrayUtil.toSafe(propValues,
					PropertyValue.class)) {
				if ("connected".equalsIgnoreCase(propValue.value.toString())) {
					hasConnectedEntities = true;
					break;
				}
			}
		} else if (VirtualApp.class.equals(entityType)) {
			// if current selection is vApp get connection states of all VMs
			// under it
				PropertyValue[] propValues = _queryExecutor
						.getPropertyForRelatedObjects(entityRef, VM_PROP,
								VirtualMachine.class.getName(),
								"runtime.connectionState");
				// A vApp is judged by its VMs, stopping at the first connected one.
				for (PropertyValue propValue : ArrayUtil.toSafe(propValues,
						PropertyValue.class)) {
					if ("connected".equalsIgnoreCase(propValue.value.toString())) {
						hasConnectedEntities = true;
						break;
					}
				}
		}

		// We have at least one connected host(for host and cluster cases) or VM
		// (for VmFolder case)
		// Verify that we have available baselines
		if (hasConnectedEntities) {
			// The service is resolved only when something is connected, so disconnected
			// inventories never contact the update manager.
			UpdateManagerService vumService = getUpdateManagerServiceProvider()
					.getService(entityRef.getServerGuid());
			// The final answer depends only on whether RemediationUtil finds any baseline attached
			// to the entity.
			return RemediationUtil.hasAnyAttachedBaselines(entityRef, vumService);
		}

		return Boolean.FALSE;
	}

	/**
	 * Returns baselines and their containing baseline groups that can be used
	 * for remediation for a given entity + special grouping objects
	 * 
	 * @param entityRef
	 *            the entity for which the baselines are returned
	 * @param filterSpec
	 *            the filtering parameters
	 * @return baselines that can be used for remediation under categories used
	 *         for grouping. Note: first go object with type category (including
	 *         all baseline groups) and after it separate baseline objects(like
	 *         upgrades, patches) that are outside baseline groups
	 * @throws Exception
	 */
	@type("Folder,Datacenter,ClusterComputeResource,HostSystem,VirtualApp,VirtualMachine")
	public BaselineGroupAndTypeData[] getBaselineGroupsAndTypesForRemediation(
			ManagedObjectReference entityRef,
			BaselineGroupAndTypeSpec filterSpec) throws Exception {

		// The GUID is used both to pick the service and as the server identity handed to each
		// group item.
		String selectedEntityGuid = entityRef.getServerGuid();

		// get vum service
		UpdateManagerService vumService = getUpdateManagerServiceProvider()
				.getService(selectedEntityGuid);

		// Helper object containing generated data.
		BaselineGroupManager.BaselineGroupInfo[] baselineGroups = getBaselineGroupsForRemediation(
				vumService, entityRef, filterSpec);
		// Keyed by baseline key so createGroupItemData can look up the data of each group member,
		// and so baselines can be split by type below.
		HashMap<Integer, RemediationBaselineData> baselinesMap = getBaselinesForRemediation(
				vumService, entityRef, filterSpec, _upgradesPropertyProvider);

		// The resulting data.
		// List object is used to easily add objects
		// Array object is returned.
		ArrayList<BaselineGroupAndTypeData> groupsAndTypesList = new ArrayList<BaselineGroupAndTypeData>();

		// Add baseline groups category object
		String groupsName = VumUtil
				.getLocalizedString("remediation.baselineGroups.label");
		// The returned list is flat and ordered: the groups category, each group, the type
		// category, then the upgrade, patch and extension items that have members.
		BaselineGroupAndTypeData groupsCategory = RemediationUtil
				.createGroupAndTypeCategoryData(groupsName);
		// The groups category is added even when the entity has no groups, so the list always
		// starts with it.
		groupsAndTypesList.add(groupsCategory);

		// Add remaining baseline groups
		for (BaselineGroupManager.BaselineGroupInfo bGroup : baselineGroups) {
			// Each group item is built against the same baseline map, so the group members reuse
			// the data built once per baseline.
			BaselineGroupAndTypeData data = RemediationUtil
					.createGroupItemData(vumService, bGroup, baselinesMap,
							selectedEntityGuid);
			groupsAndTypesList.add(data);
		}

		// Add baselines by type category
		String byTypeName = VumUtil
				.getLocalizedString("remediation.baselinesByType.label");
		// The type category is added even when no baseline falls under any of the three types
		// below.
		BaselineGroupAndTypeData groupTypeCategory = RemediationUtil
				.createGroupAndTypeCategoryData(byTypeName);
		groupsAndTypesList.add(groupTypeCategory);

		// get the upgrade and patches objects.
		ArrayList<RemediationBaselineData> upgradeBaselines = new ArrayList<RemediationBaselineData>();
		ArrayList<RemediationBaselineData> patchBaselines = new ArrayList<RemediationBaselineData>();
		ArrayList<RemediationBaselineData> extensionBaselines = new ArrayList<RemediationBaselineData>();
		// Each baseline is sorted by its baselineType string compared with the enum name; a
		// baseline of any other type is shown only through the groups that hold it.
		for (RemediationBaselineData baseline : baselinesMap.values()) {
			if (BaselineAttribute.BaselineType.Upgrade.name().equals(baseline.baselineType)) {
				upgradeBaselines.add(baseline);
			} else if (BaselineAttribute.BaselineType.Patch.name().equals(baseline.baselineType)) {
				patchBaselines.add(baseline);
			} else if (BaselineAttribute.BaselineType.Extension.name().equals(
					baseline.baselineType)) {
				extensionBaselines.add(baseline);
			}
		}

		// Add upgrades baselines
		BaselineGroupAndTypeData upgradeBaselinesItem = null;
		BaselineGroupAndTypeData patchBaselinesItem = null;
		BaselineGroupAndTypeData extensionBaselinesItem = null;
		// A type item is added only when at least one baseline of that type exists, so empty types
		// never appear.
		if (upgradeBaselines.size() > 0) {
			String upgrBaselinesName = VumUtil
					.getLocalizedString("remediation.baselinesByType.upgrade.label");
			// Upgrades pass false as the last argument where patches and extensions pass true.
			upgradeBaselinesItem = RemediationUtil
					.createTypeItemData(upgrBaselinesName,
							BaselineAttribute.BaselineType.Upgrade.name(), upgradeBaselines,
							false);
			groupsAndTypesList.add(upgradeBaselinesItem);
		}
		// Add patch baselines
		if (patchBaselines.size() > 0) {
			String patchBaselinesName = VumUtil
					.getLocalizedString("remediation.baselinesByType.patch.label");
			patchBaselinesItem = RemediationUtil.createTypeItemData(
					patchBaselinesName, BaselineAttribute.BaselineType.Patch.name(),
					patchBaselines, true);
			groupsAndTypesList.add(patchBaselinesItem);
		}

		// Add extension baselines
		if (extensionBaselines.size() > 0) {
			String extBaselinesName = VumUtil
					.getLocalizedString("remediation.baselinesByType.extension.label");
			extensionBaselinesItem = RemediationUtil
					.createTypeItemData(extBaselinesName,
							BaselineAttribute.BaselineType.Extension.name(), extensionBaselines,
							true);
			groupsAndTypesList.add(extensionBaselinesItem);
		}

		// mark as selected node the first of the three baseline types in the
		// following order: patches extensions upgrades
		if (patchBaselinesItem != null) {
			// Selection order differs from list order: the list holds upgrade, patch, extension,
			// but patches win, then extensions, then upgrades; with only upgrade and extension
			// items present, the extension item is selected.
			patchBaselinesItem.isSelected = true;
		} else if (extensionBaselinesItem != null) {
			extensionBaselinesItem.isSelected = true;
		} else if (upgradeBaselinesItem != null) {
			upgradeBaselinesItem.isSelected = true;
		}

		// return the configured items as array
		return groupsAndTypesList
				.toArray(new BaselineGroupAndTypeData[0]);
	}

	/**
	 * Retrieves detailed information about the Hosts targeted for remediation
	 * from within the passed entity
	 * 
	 * @param entityRef
	 * @param baselineIds
	 *            the baseline keys that are used for filtering hosts
	 * @return the host from within the passed entity that can be remediated
	 * @throws Exception
	 */
	@type("Folder,Datacenter,ClusterComputeResource,HostSystem")
	public HostStageInfo[] getTargetHostsForRemediation(
			ManagedObjectReference entityRef, Object[] baselineIds)
			throws Exception {

		// Same lookup as getStageableHosts, with the staging flag false so remediation rules
		// apply.
		return getHosts(entityRef, baselineIds, false);
	}

	/**
	 * Retrieves detailed information about the Vms targeted for remediation
	 * from within the passed entity using the passed baselines
	 * 
	 * @param entityRef
	 *            the entity under which to search
	 * @param baselineIds
	 *            the ids of the baselines that are used for filtering Vms
	 * @return the Vms from within the passed entity that can be remediated
	 * @throws Exception
	 */
	@type("Folder,Datacenter,ClusterComputeResource,VirtualApp,VirtualMachine")
	public VmRemediationInfo[] getTargetVmsForRemediation(
			ManagedObjectReference entityRef, Object[] baselineIds)
			throws Exception {

		// With no baseline chosen no VM can be remediated, so the service is never contacted.
		if (ArrayUtil.isNullOrEmpty(baselineIds)){
			return new VmRemediationInfo[0];
		}

		String serverGuid = entityRef.getServerGuid();

		// get vum service
		UpdateManagerService vumService = getUpdateManagerServiceProvider()
				.getService(serverGuid);

		// get the entity status for the selected baseline
		int[] ids = Utils.convertObjectArrayToIntArray(baselineIds);
		// Statuses are queried once per baseline ID, so a VM attached to two chosen baselines
		// appears in two entries.
		List<ComplianceStatusManager.EntityComplianceStatus> entityStatuses = getEntityStatues(entityRef, ids, vumService);
		// No non-compliant entity for any chosen baseline means an empty result.
		if (entityStatuses.size() == 0){
			return new VmRemediationInfo[0];
		}

		// get the affected vms and query their properties
		Set<ManagedObjectReference> vms = getAffectedVms(entityStatuses);
		// Properties are fetched only for VMs that list at least one baseline in their status,
		// keeping the property query small.
		PropertyValue[] vmsProps = _queryExecutor.getProperties(vms.toArray(), VM_INFO_PROPS);
		// build a map of ready for use
		Map<ManagedObjectReference, Map<String, PropertyValue>> propValuesMap = Utils.buildMoRefPropertyValueMapEx(vmsProps);
		// build a map of <vm, map<baselineId, BaselineUpdateStatusSummary>
		Map<ManagedObjectReference, Map<Integer, ComplianceStatusManager.UpdateStatusSummary>> statusSummaryMap = buildMoRefUpdateStatusMap(entityStatuses);
		// Used both to label each VM's updates and to find the appliance upgrade baseline later.
		Map<Integer, BaselineInfo> baselinesInfoByKey = RemediationUtil.getBaselineInfosByKey(ids, vumService);
        // VMs that report a product version, resolved in one bulk call after the loop instead of
        // one call per VM.
        Map<ManagedObjectReference, VmRemediationInfo> pendingVAs = new HashMap<ManagedObjectReference, VmRemediationInfo>();
        // VMs holding an appliance upgrade baseline, completed in bulk after the loop.
        Map<ManagedObjectReference, VmRemediationInfo> pendingVAUpgrades = new HashMap<ManagedObjectReference, VmRemediationInfo>();
		// Last scan time per entity, taken from the same statuses that selected the VMs.
		Map<ManagedObjectReference, Calendar> lastScanTimesMap = RemediationUtil.buildLastScanTimeByEntityMap(entityStatuses);

		// the result will hold VM objects
		ArrayList<VmRemediationInfo> result = new ArrayList<VmRemediationInfo>(vms.size());

		// Each VM is handled once because getAffectedVms returns a set.
		for (ManagedObjectReference vm : vms) {
			Map<String, PropertyValue> vmprops = propValuesMap.get(vm);

			// A VM for which no properties came back is skipped rather than shown with empty
			// fields.
			if(vmprops == null) {
				continue;
			}

			// discard disconnected vms
			PropertyValue propValue = vmprops.get("runtime.connectionState");
			// The enum value is compared directly, so any state other than connected drops the VM.
			boolean isConnected = VirtualMachine.ConnectionState.connected.equals(propValue.value);
			if (!isConnected) {
				continue;
			}

			VmRemediationInfo resultInfo = new VmRemediationInfo();
			resultInfo.vm = vm;
			resultInfo.lastScanTime = lastScanTimesMap.get(vm);
			// Sets name, icon, hardware version and a generic VM type label;
			// setVaRelatedProperties may overwrite version and type later for appliances.
			setVmRelatedProperties(resultInfo, vmprops);

			// register VA products.
			if (vmprops.get("summary.config.product.version") != null){
				// Only the presence of the product version property matters here, not its value.
				pendingVAs.put(vm, resultInfo);
			}

			// buildMoRefUpdateStatusMap adds an entry for every entity in the statuses, and every
			// VM here came from those statuses, so this lookup finds a map.
			Map<Integer, ComplianceStatusManager.UpdateStatusSummary> statusByBaseline = statusSummaryMap.get(vm);
			// Returns the index of the appliance upgrade baseline in the VM's update arrays, or -1
			// when the VM has none.
			int vaUpgradeBaselinePos = setVmUpdatesProperties(resultInfo, statusByBaseline, baselinesInfoByKey);

			// complete registration of VA updates and upgrades for deferred processing.
			if (vaUpgradeBaselinePos >= 0) {
				// Such VMs still lack the upgrade ID and label, which
				// setVaUpgradeRelatedProperties fills in after filtering.
				pendingVAUpgrades.put(vm, resultInfo);
			}

			result.add(resultInfo);
		}

		// Filter out VMs that the current user does not privilege to remediate.
		filterOutObjectsByPrivilege(result, pendingVAs, pendingVAUpgrades, new String[] {"VcIntegrity.Updates.com.vmware.vcIntegrity.Remediate"}, _queryExecutor, _queryBuilder);


		// process VA products and collect appliances relations.
		// We will query API once for all applicable VAs in bulk and will resolve upgrade baseline and VA summary properties
		if (pendingVAs.size() > 0){
			// Runs after privilege filtering, so the bulk appliance call covers only VMs the user
			// may remediate.
			setVaRelatedProperties(pendingVAs, vumService);
		}
		if (pendingVAUpgrades.size() > 0){
			// The first appliance upgrade baseline among the chosen ones supplies the baseline key
			// for the bulk update query.
			BaselineInfo vabinfo = findVaUpgradeBaselineInfo(baselinesInfoByKey);
			setVaUpgradeRelatedProperties(pendingVAUpgrades, vabinfo, vumService);
		}

		// Holds only connected, permitted VMs with their baseline and appliance data filled in.
		return ArrayUtil.toArray(result, VmRemediationInfo.class);
	}

	/**
	 * Returns all patches from within the passed entity that can be remediated
	 * and are affected by the passed filter parameter
	 *
	 * @param entityRef
	 * @param parameter
	 *            patch filter parameter
	 * @return the filtered patches data from within the passed entity
	 * @throws Exception
	 */
	@type("HostSystem,Datacenter,ClusterComputeResource,Folder")
	public SoftwareUpdateInfoData[] getPatchesForRemediation(
			ManagedObjectReference entityRef,
			PatchesForHostsQueryParameter parameter) throws Exception {

		// With the staging flag false, already staged patches are kept in each host's statuses.
		return getPatches(entityRef, parameter, false);
	}

	/**
	 * Reads the outcome of a precheck task: the task reference's server GUID picks the service,
	 * its task manager returns the task info, and the result is cast to PrecheckResults, so the
	 * task must be one whose result has that type.
	 */
	@type("Task")
	public UpdateManager.PrecheckResult[] getRemediationPrecheckResult(ManagedObjectReference precheckTaskRef) throws Exception {

		UpdateManagerService vumService = getUpdateManagerServiceProvider().getService(precheckTaskRef.getServerGuid());
		VUMTaskManager.VUMTaskInfo vumTaskInfo = vumService.getVumTaskManager().getVUMTaskInfo(precheckTaskRef);
		UpdateManager.PrecheckResults precheckResults = (UpdateManager.PrecheckResults) vumTaskInfo.getResult();

		// The array comes straight from the task result with no further filtering.
		return precheckResults.getResults();
	}

	/*** Private methods ***/


	/**
	 * Returns all hosts that are affected by the passed baselines and can be
	 * used for partial remediation and/or staging.
	 *
	 * @param entityRef
	 * @param baselineIds
	 *            the baseline keys that are used for filtering hosts
	 * @param filterForStaging
	 *            indicates whether the result should be filtered for staging
	 *            requirements or for remediation
	 * @return the eligible for remediation hosts from within the passed entity
	 * @throws Exception
	 */
	private HostStageInfo[] getHosts(ManagedObjectReference entityRef,
			Object[] baselineIds, boolean filterForStaging)
			throws Exception {

			// The GUID picks the service whose compliance manager answers for these baselines.
			String serverGuid = entityRef.getServerGuid();

			// get vum service
			UpdateManagerService vumService = getUpdateManagerServiceProvider()
					.getService(serverGuid);
			ComplianceStatusManager complianceMgr = vumService
					.getComplianceStatusManager();

			// get the entity status for the selected baselines
			int[] ids = Utils.convertObjectArrayToIntArray(baselineIds);
			// One query covers all chosen baselines at once, unlike getEntityStatues, which asks
			// once per baseline.
			ComplianceStatusManager.EntityStatusSummary status = complianceMgr.queryBaselineStatus(
					entityRef, BASELINE_COMPLIANCE_STATUSES, ids);
			// Returns a shared empty constant from RemediationUtil instead of allocating a new
			// array.
			if (status == null || ArrayUtil.isNullOrEmpty(status.getEntityStatus())) {
				return RemediationUtil.EMPTY_HOST_STAGING_DATA_ARRAY;
			}

			// extract the host keys that are not compliant
			Set<ManagedObjectReference> entities = new HashSet<ManagedObjectReference>();

			// Only entities listing at least one baseline are kept, and the set removes entities
			// reported more than once.
			for (ComplianceStatusManager.EntityComplianceStatus entityStatus : status
					.getEntityStatus()) {
                if (!Utils.isNullOrEmpty(entityStatus.getBaseline())) {
                    entities.add(entityStatus.getEntity());
                }
			}

			// query host data from BO
			PropertyValue[] hostsProps = _queryExecutor.getProperties(
					entities.toArray(new ManagedObjectReference[entities
							.size()]), HOST_INFO_PROPS);

			// populate the remediation data for each host
			boolean checkLoadEsxSupported = _featureStateService.isEnabled(Feature.LoadEsx);
			// The full entity status list goes along with the host properties;
			// buildHostStagingDatas does the staging or remediation filtering.
			return RemediationUtil.buildHostStagingDatas(hostsProps,
					status.getEntityStatus(), vumService, filterForStaging, checkLoadEsxSupported);
	}

	/**
	 * Returns all patches from within the passed entity that can be staged or
	 * remediated and are affected by the passed filter parameter
	 *
	 * @param entityRef
	 * @param parameter
	 * @param filterForStaging
	 *            indicates whether the result should be filtered for staging
	 *            requirements or for remediation
	 * @return the filtered patches data from within the passed entity
	 * @throws Exception
	 */
	private SoftwareUpdateInfoData[] getPatches(
			ManagedObjectReference entityRef,
			PatchesForHostsQueryParameter parameter, boolean filterForStaging)
			throws Exception {

		// At least one baseline key is required; without one the call fails with
		// IllegalArgumentException before any service is contacted.
		if (Utils.isNullOrEmpty(parameter.baselineKeys)) {
			throw new IllegalArgumentException(
					"No baseline keys found in filtering parameter.");
		}

		// The GUID picks the service used by every manager call below.
		String serverGuid = entityRef.getServerGuid();

		// get vum service and used managers.
		UpdateManagerService vumService = getUpdateManagerServiceProvider()
				.getService(serverGuid);
		ComplianceStatusManager complianceMgr = vumService
				.getComplianceStatusManager();

		// get update statuses for each baseline
		ComplianceStatusManager.BaselineUpdateStatus[] statuses = complianceMgr.queryUpdateStatus(
				entityRef, parameter.baselineKeys);

		// get the baseline objects for selected baselines
		// used to handle extension and host upgrade baselines specially
		Map<Integer, BaselineInfo> baselinesByKey = RemediationUtil
				.getBaselineInfosByKey(parameter.baselineKeys, vumService);

		// include all updates.
		Map<Integer, SoftwareUpdateInfo> updatesById = getHostUpdatesById(vumService);

		// prepare statuses for each host for each update
		Map<Integer, Map<ManagedObjectReference, ComplianceStatusManager.UpdateStatus>> entityStatusesByUpdateId = getEntityUpdateStatusesByUpdateId(
				statuses, baselinesByKey, parameter.hostRefs, filterForStaging, vumService);

		// pull host info for those entity statuses
		Map<ManagedObjectReference, NameValuePair> propsByHostRef = Utils
				.getNameAndIconByEntityRefMap(_queryExecutor,
						parameter.hostRefs);

		// pull types info for updates
		Map<String, String> vumBundleTypesMap = PatchesUtil
				.getVumBundleTypesMap(vumService.getUpdateManager()
						.getUpdateBundleTypes());

		// the result will dump to this array
		EnumDescriptionProvider enumDescProvider = vumService
				.getEnumDescriptionProvider();
		// The keys are only update IDs that have at least one host status after filtering, so
		// updates with no relevant host never show up.
		Set<Integer> updateIds = entityStatusesByUpdateId.keySet();
		List<SoftwareUpdateInfoData> result = new ArrayList<SoftwareUpdateInfoData>();

		// Result order follows the key set of a HashMap, so it is not sorted.
		for (Integer updateId : updateIds) {
			// IDs that are not among the registered host updates are skipped rather than shown
			// without details.
			SoftwareUpdateInfo update = updatesById.get(updateId);
			if (update == null) {
				continue;
			}

			SoftwareUpdateInfoData updateData = PatchesUtil
					.buildSoftwareUpdateInfoData(update, vumBundleTypesMap,
							enumDescProvider);
			// Looked up by update.getKey(), which equals updateId because updatesById is keyed by
			// that same key.
			updateData.entityStatuses = RemediationUtil
					.buildEntityUpdateStatuses(
							entityStatusesByUpdateId.get(update.getKey()),
							propsByHostRef, enumDescProvider);
			result.add(updateData);
		}

		// Returns an array sized to the collected updates, empty when none matched.
		return result.toArray(new SoftwareUpdateInfoData[result.size()]);
	}

	/**
	 * Gets all baseline groups attached to the given object and filters them if
	 * needed.
	 *
	 * @param vumService
	 * @param entityRef
	 * @param filterSpec
	 * @return BaselineGroupInfo's for the attached target object
	 * @throws NotFound
	 */
	private static BaselineGroupManager.BaselineGroupInfo[] getBaselineGroupsForRemediation(
			UpdateManagerService vumService,
			ManagedObjectReference entityRef,
			BaselineGroupAndTypeSpec filterSpec) throws NotFound {

		// get the baseline groups
		ComplianceStatusManager complianceMgr = vumService
				.getComplianceStatusManager();
		// Group compliance statuses are used only to learn which groups are attached to the
		// entity.
		BaselineGroupComplianceStatus[] entityBaselineGroupCompliances = complianceMgr
				.queryBaselineGroupComplianceStatus(entityRef);
		// A null answer means no attached groups, so an empty array is returned.
		if (entityBaselineGroupCompliances == null) {
			return new BaselineGroupManager.BaselineGroupInfo[0];
		}

		// Each compliance status key is a group ID; the IDs keep the order of the statuses.
		int[] groupIds = new int[entityBaselineGroupCompliances.length];
		for (int i = 0; i < entityBaselineGroupCompliances.length; i++) {
			groupIds[i] = entityBaselineGroupCompliances[i].key;
		}

		BaselineGroupManager groupsManager = vumService
				.getBaselineGroupManager();
		// Full group info, needed for the target type used by the filter.
		BaselineGroupManager.BaselineGroupInfo[] bGroups = groupsManager.get(groupIds);

		// filter the baseline groups
		ArrayList<BaselineGroupManager.BaselineGroupInfo> filteredBaselineGroups = new ArrayList<BaselineGroupManager.BaselineGroupInfo>(
				bGroups.length);
		for (BaselineGroupManager.BaselineGroupInfo bGroup : bGroups) {
			// Filtering happens only when a spec is given and asks for it; otherwise every
			// attached group is returned.
			if (filterSpec != null && filterSpec.isFilteringRequired) {
				String gType = bGroup.getTargetType();
				// Host remediation keeps only HOST groups; otherwise only VM or VA groups stay.
				// For example, with isHostRemediation false a HOST group is skipped.
				if ((filterSpec.isHostRemediation
						&& !SoftwareUpdateInfo.TargetType.HOST.name().equals(gType))
						|| (!filterSpec.isHostRemediation
						&& !SoftwareUpdateInfo.TargetType.VM.name().equals(gType)
						&& !SoftwareUpdateInfo.TargetType.VA.name().equals(gType)
				)) {
					continue;
				}
			}

			// Groups keep the order returned by the group manager.
			filteredBaselineGroups.add(bGroup);
		}

		return filteredBaselineGroups
				.toArray(new BaselineGroupManager.BaselineGroupInfo[0]);
	}

	/**
	 * Gets all baselines attached to the given object and filters them if
	 * needed.
	 *
	 * @param vumService
	 * @param entityRef
	 * @param filterSpec
	 * @return {@link RemediationBaselineData} for the attached baselines to the
	 *         passed target object
	 * @throws NotFound
	 */
	private static HashMap<Integer, RemediationBaselineData> getBaselinesForRemediation(
			UpdateManagerService vumService,
			ManagedObjectReference entityRef,
			BaselineGroupAndTypeSpec filterSpec,
			UpgradesPropertyProviderAdapterImpl upgradesPropertyProvider)
			throws NotFound {

		// get the baselines
		ComplianceStatusManager complianceMgr = vumService
				.getComplianceStatusManager();
		// Baseline compliance statuses are used only to learn which baselines are attached to the
		// entity.
		BaselineComplianceStatus[] baselineCompliances = complianceMgr
				.queryBaselineComplianceStatus(entityRef);
		// A null answer means no attached baselines, so an empty map is returned.
		if (baselineCompliances == null) {
			return new HashMap<Integer, RemediationBaselineData>();
		}
		// Each status key is a baseline ID passed to the baseline manager below.
		int[] baselineIds = new int[baselineCompliances.length];
		for (int i = 0; i < baselineCompliances.length; i++) {
			baselineIds[i] = baselineCompliances[i].key;
		}

		BaselineManager baselineManager = vumService.getBaselineManager();
		BaselineInfo[] baselines = baselineManager.get(baselineIds);

		// generate remediation data for each baseline
		HashMap<Integer, RemediationBaselineData> baselinesMap = new HashMap<Integer, RemediationBaselineData>();
		for (BaselineInfo baseline : baselines) {
			// The same target type rule as for groups: HOST for host remediation, otherwise VM or
			// VA.
			if (filterSpec != null && filterSpec.isFilteringRequired) {
				String bType = baseline.getSpec().getAttribute().getTargetType();
				if ((filterSpec.isHostRemediation
						&& !SoftwareUpdateInfo.TargetType.HOST.name().equals(bType))
						|| (!filterSpec.isHostRemediation
						&& !SoftwareUpdateInfo.TargetType.VM.name().equals(bType)
						&& !SoftwareUpdateInfo.TargetType.VA.name().equals(bType)
				)) {
					continue;
				}
			}

			// Keyed by baseline key; a key seen twice keeps the data built last.
			baselinesMap.put(baseline.getKey(),
			BaselineUtil.newBaselineDataForRemediation(baseline, vumService, upgradesPropertyProvider));
		}

		return baselinesMap;
	}

	/**
	 * Returns all the VUM host updates registered in the system.
	 *
	 * @param vumService
	 * @return A Map<Integer, SoftwareUpdateInfo> with key the update key
	 */
	private static Map<Integer, SoftwareUpdateInfo> getHostUpdatesById(UpdateManagerService vumService){
		// Holds every host update the service knows, so getPatches can resolve any update ID found
		// in the statuses.
		Map<Integer, SoftwareUpdateInfo> result = new HashMap<Integer, SoftwareUpdateInfo>();

		UpdateManager updateMgr = vumService.getUpdateManager();
		// All host updates are fetched in one call, not only the ones in the chosen baselines.
		SoftwareUpdateInfo[] allHostUpdates = updateMgr.getHostUpdate();

		for (SoftwareUpdateInfo updateInfo : allHostUpdates) {
			// A later update with the same key replaces an earlier one.
			result.put(new Integer(updateInfo.getKey()), updateInfo);
		}

		return result;
	}

	/**
	 * Gets all entities statuses for all passed updates.
	 *
	 * For each update the statuses are returned only for the passed hosts and filtered if needed.
	 *
	 * The returned map is filled as described below:
	 * 		the key of the entity status map is the host refs
	 * 		the value of the entity status map is the update status
	 *
	 * @param statuses The statuses to analyse
	 * @param baselinesByKey The baselines corresponding to the status data
	 * @param hostRefs The entities to consider (this is used to filter the result)
	 * @param filterForStaging to filter only those statuses that can be used for staging
	 *
	 * @return The entity update statuses for all passed hosts (if not filtered for staging)
	 * 		using each existent update as a key
	 */
	private static Map<Integer, Map<ManagedObjectReference, ComplianceStatusManager.UpdateStatus>> getEntityUpdateStatusesByUpdateId(
			ComplianceStatusManager.BaselineUpdateStatus[] statuses,
			Map<Integer, BaselineInfo> baselinesByKey,
			ManagedObjectReference[] hostRefs,
			boolean filterForStaging,
			UpdateManagerService vumService){
		// Maps update ID to a map of host reference to status; each host has at most one status
		// per update.
		Map<Integer, Map<ManagedObjectReference, ComplianceStatusManager.UpdateStatus>> result = new HashMap<Integer, Map<ManagedObjectReference, ComplianceStatusManager.UpdateStatus>>(); // update id -> ( host moref-> update status )

		// The host list from the caller limits which entities are kept.
		Set<ManagedObjectReference> hostsSet = ArrayUtil.toSet(hostRefs);

		// A null status array is looped over as empty, giving an empty map.
		for (ComplianceStatusManager.BaselineUpdateStatus status : ArrayUtil.toSafe(statuses, ComplianceStatusManager.BaselineUpdateStatus.class)) {
			// for each update get all compliant status structures
			ComplianceStatusManager.UpdateCompliantStatus[] compliantStatuses = status.getUpdateStatus();

            // The baseline decides below whether extension and host upgrade statuses are added.
            BaselineInfo baselineInfo = baselinesByKey.get(new Integer(status.getBaselineId()));

			for (ComplianceStatusManager.UpdateCompliantStatus compliantStatus : ArrayUtil.toSafe(compliantStatuses, ComplianceStatusManager.UpdateCompliantStatus.class)) {
				ManagedObjectReference entity = compliantStatus.getKey();

				// An empty host set means no host filter, so every entity in the statuses is kept.
				if (hostsSet.isEmpty() || hostsSet.contains(entity)){
					// Order matters because addEntityUpdateStatus overwrites per update and host:
					// if update 7 is both Missing and Staged for one host, remediation mode keeps
					// Staged while staging mode keeps Missing.
					addEntityUpdateStatus(ComplianceStatusManager.UpdateStatus.Missing, compliantStatus.getMissingUpdate(), entity, result);
					addEntityUpdateStatus(ComplianceStatusManager.UpdateStatus.Unknown, compliantStatus.getUnknownUpdate(), entity, result);
					addEntityUpdateStatus(ComplianceStatusManager.UpdateStatus.Conflict, compliantStatus.getConflict(), entity, result);
					addEntityUpdateStatus(ComplianceStatusManager.UpdateStatus.PrerequisiteRecalled, compliantStatus.getPrerequisiteRecalled(), entity, result);

					// for non-detailed views we return statuses that are not applicable for staging
					if(!filterForStaging){
						// Staged updates are shown only for remediation, since staging them again
						// has no use.
						addEntityUpdateStatus(ComplianceStatusManager.UpdateStatus.Staged, compliantStatus.getStagedUpdate(), entity, result);
					}

					// New module statuses are added only for extension baselines.
					if (BaselineUtil.isExtensionBaseline(baselineInfo)) {
						addEntityUpdateStatus(ComplianceStatusManager.UpdateStatus.NewModule, compliantStatus.getNewModule(), entity, result);
						addEntityUpdateStatus(ComplianceStatusManager.UpdateStatus.ConflictingNewModule, compliantStatus.getConflictingNewModule(), entity, result);
					}

					// For host upgrade baselines, not-applicable patches are narrowed to those
					// whose platform fits the upgrade product.
					if(BaselineUtil.isHostUpgradeBaseline(baselineInfo)){
						// Cast is valid because the baseline was just identified as a host upgrade
						// baseline.
						HostUpgradeBaselineSpec hubSpec = (HostUpgradeBaselineSpec) baselineInfo.getSpec();
						String releaseKey = hubSpec.getUpgradeReleaseKey();
						// Any failure in the product lookup or patch filtering leaves out only the
						// NotApplicable statuses for this host; statuses added above stay.
						try {
							// these patches might not be applicable to this host if the upgrade release is not applicable to it..
							UpgradeProductManager.UpgradeProduct upgradeProduct = UpgradesUtil.getUpgradeProductForRelease(vumService, releaseKey);
							List<Integer> applicablePatchIds = getValidPatchKeysForUpgradeProduct(upgradeProduct, compliantStatus.getNotApplicableUpdate(), vumService);
							// Added last, so NotApplicable overrides any earlier status for the
							// same update and host.
							addEntityUpdateStatus(ComplianceStatusManager.UpdateStatus.NotApplicable, Utils.toIntArray(applicablePatchIds), entity, result);
						} catch (Exception e) {
							// ignored; the not applicable patches are skipped for this host
						}

					}
				}
			}
		}

		return result;
	}

	/**
	 * Merges one status for many updates into the map of update ID to host to status; the last
	 * write for a given update and host wins.
	 */
	private static void addEntityUpdateStatus(ComplianceStatusManager.UpdateStatus status,
			int[] updateIds, ManagedObjectReference entity,
			Map<Integer, Map<ManagedObjectReference, ComplianceStatusManager.UpdateStatus>> statusMap) {
		List<Integer> updateIdsList = Utils
				.intArrayToIntegerArrayList(updateIds);
		for (Integer updateId : updateIdsList) {
			// Checked before the get so a new inner map is registered only when the update ID was
			// not already present.
			boolean isAlreadyAdded = statusMap.containsKey(updateId);
			Map<ManagedObjectReference, ComplianceStatusManager.UpdateStatus> statusesByEntity = statusMap
					.get(updateId);
			if (statusesByEntity == null) {
				statusesByEntity = new HashMap<ManagedObjectReference, ComplianceStatusManager.UpdateStatus>();
			}

			// Replaces any earlier status of this host for this update.
			statusesByEntity.put(entity, status);
			// An existing inner map is changed in place, so only new ones need to be put.
			if (!isAlreadyAdded) {
				statusMap.put(updateId, statusesByEntity);
			}
		}
	}

	/**
	 * This method analyzes a list of EntityComplianceStatus applicable
	 * to a managed object and creates a map that contains relation of entity
	 * references to a map that contains relation of baseline ids to their
	 * update statuses.
	 *
	 * @param statuses
	 *            list of EntityComplianceStatus
	 * @return a map that contains relation of {@link ManagedObjectReference} to
	 *         a map that contains baseline id to UpdateStatusSummary
	 */
	private static Map<ManagedObjectReference, Map<Integer, ComplianceStatusManager.UpdateStatusSummary>> buildMoRefUpdateStatusMap(
			List<ComplianceStatusManager.EntityComplianceStatus> statuses) {

		// Maps each entity to a map of baseline ID to the status summary chosen for it.
		Map<ManagedObjectReference, Map<Integer, ComplianceStatusManager.UpdateStatusSummary>> result = new HashMap<ManagedObjectReference, Map<Integer, ComplianceStatusManager.UpdateStatusSummary>>();

		for (ComplianceStatusManager.EntityComplianceStatus entityStatus : statuses) {
			// An inner map is created for every entity before any skip below, so callers looking
			// up a listed entity always get a map, possibly empty.
			Map<Integer, ComplianceStatusManager.UpdateStatusSummary> statusByBaseline = result.get(entityStatus.entity);
			if (statusByBaseline == null){
				statusByBaseline = new HashMap<Integer, ComplianceStatusManager.UpdateStatusSummary>();
				result.put(entityStatus.entity, statusByBaseline);
			}

			// Entries with no baselines or no update status summaries add nothing beyond the empty
			// map.
			if (Utils.isNullOrEmpty(entityStatus.baseline) || ArrayUtil.isNullOrEmpty(entityStatus.updateStatus))	{
				continue;
			}

			// get only the statuses with upgrade updates
			for (int i = 0; i < entityStatus.baseline.length; i++) {
				int baselineId = entityStatus.baseline[i];
				// Every baseline of the entry is paired with each summary whose upgradeCount is
				// positive, and the last such summary wins; with baselines [4, 5] and summaries A
				// (0 upgrades) and B (2 upgrades) the result is {4: B, 5: B}.
				for (ComplianceStatusManager.UpdateStatusSummary entityBaselineStatus : entityStatus.updateStatus) {
					if (Utils.toInt(entityBaselineStatus.upgradeCount) > 0) {
						statusByBaseline.put(baselineId, entityBaselineStatus);
					}
				}
			}
		}
		return result;
	}

	/**
	 * Abstracts the extraction and conversion of passed baselines statues to
	 * EntityComplianceStatus
	 *
	 * @param entity
	 * @param ids
	 * @param vumService
	 * @return a list of EntityComplianceStatus corresponding to the
	 *         passed baselines for the passed entity
	 * @throws NotFound
	 */
	private static List<ComplianceStatusManager.EntityComplianceStatus> getEntityStatues(
			ManagedObjectReference entity, int[] ids,
			UpdateManagerService vumService) throws NotFound {

		// The compliance manager is asked once per baseline below.
		ComplianceStatusManager complianceMgr = vumService
				.getComplianceStatusManager();

		List<ComplianceStatusManager.EntityComplianceStatus> result = new ArrayList<ComplianceStatusManager.EntityComplianceStatus>();
		// One query per ID means an entity attached to several chosen baselines appears once per
		// baseline in the list.
		for (int id : ids) {
			ComplianceStatusManager.EntityStatusSummary status = complianceMgr.queryBaselineStatus(
					entity, BASELINE_COMPLIANCE_STATUSES, new int[] { id });
			// Null or empty answers are skipped, so a baseline with no non-compliant entity adds
			// nothing.
			if (status != null && !ArrayUtil.isNullOrEmpty(status.getEntityStatus())) {
				for (ComplianceStatusManager.EntityComplianceStatus entityStatus : status
						.getEntityStatus()) {
					result.add(entityStatus);
				}
			}
		}

		return result;
	}

	/**
	 * Keeps only VMs that list at least one baseline; the set merges the same VM reported for
	 * several baselines.
	 */
	private static Set<ManagedObjectReference> getAffectedVms(
			List<ComplianceStatusManager.EntityComplianceStatus> entityStatuses) {

		Set<ManagedObjectReference> entities = new HashSet<ManagedObjectReference>();

		for (ComplianceStatusManager.EntityComplianceStatus entityStatus : entityStatuses) {
			// Entries with no baseline are not remediation targets.
			if (Utils.isNullOrEmpty(entityStatus.baseline)){
                continue;
            }

			ManagedObjectReference entity = entityStatus.getEntity();
			// Hosts and other entity types in the statuses are left out.
			if (!ManagedObjectUtil.isOfType(entity, VirtualMachine.class)){
                continue;
            }

			entities.add(entity);
		}

		return entities;
	}

	/**
	 * Copies name, icon and hardware version from the fetched properties; a missing property
	 * leaves the matching field unset.
	 */
	private static void setVmRelatedProperties(VmRemediationInfo remediationInfo, Map<String, PropertyValue> propertiesPerEntity){

		// set the name and the icon
		PropertyValue propValue = propertiesPerEntity.get("name");
		if (propValue != null){
			remediationInfo.name = (String) propValue.value;
		}
		propValue = propertiesPerEntity.get("primaryIconId");
		if (propValue != null){
			remediationInfo.primaryIconId = (String) propValue.value;
		}

		// set the type and the version
		propValue = propertiesPerEntity.get(VM_VERSION_PROP);
		if (propValue != null){
			remediationInfo.version = (String) propValue.value;
			// The label key is "hwVersion." followed by the version string, so a version v looks
			// up the key "hwVersion.v".
			remediationInfo.versionLabel = VumUtil.getLocalizedString("hwVersion." + remediationInfo.version);
		}
		// Always set to the generic VM label; setVaRelatedProperties replaces it for VMs found to
		// be appliances.
		remediationInfo.typeLabel = VumUtil.getLocalizedString("remediation.vmType");
	}

	/**
	 * Fills three arrays that line up by index with the VM's baselines, and returns the index of
	 * the appliance upgrade baseline, or -1 when there is none.
	 */
	private static int setVmUpdatesProperties(VmRemediationInfo remediationInfo, Map<Integer, ComplianceStatusManager.UpdateStatusSummary> entityStatusByBaseline, Map<Integer, BaselineInfo> baselinesInfoByKey){

			int vaUpgradeBaselinePos = -1;
			// An empty map leaves the update arrays unset and returns -1.
			if (entityStatusByBaseline.size() == 0){
				return vaUpgradeBaselinePos;
			}

			// set the updates (the baseline ids) and the type
			int size = entityStatusByBaseline.size();
			// The arrays follow the iteration order of the key set; index i in updates, labels and
			// target components always refers to the same baseline.
			remediationInfo.updates = Utils.toIntArray(entityStatusByBaseline.keySet());
			remediationInfo.updatesLabels = new String[size];
			remediationInfo.updatesTargetComponents = new String[size];
			for (int i = 0; i < size; i++) {
				BaselineInfo binfo = baselinesInfoByKey.get(remediationInfo.updates[i]);

				// Target components are kept so findVaUpgradePos can later locate the appliance
				// slot.
				String targetComponent = binfo.spec.attribute.targetComponent;
				remediationInfo.updatesTargetComponents[i] = targetComponent;

				// The label of the appliance upgrade slot is left null here;
				// setVaUpgradeRelatedProperties fills it and replaces the ID. If several such
				// baselines exist, the last index is returned.
				if (BaselineUtil.isVaUpgradeBaseline(binfo)){
					vaUpgradeBaselinePos = i;
				} else if (BaselineUtil.isUpgradeBaseline(binfo)){
					// Baselines that are neither appliance upgrades nor upgrades keep a null
					// label.
					remediationInfo.updatesLabels[i] = binfo.spec.name;
				}
			}

			return vaUpgradeBaselinePos;
	}

	private static void setVaRelatedProperties(Map<ManagedObjectReference, VmRemediationInfo> pendingVAs, UpdateManagerService vumService) {

		// Nothing pending means no call to the service.
		if (pendingVAs.size() == 0){
			return;
		}

		Set<ManagedObjectReference> vms = pendingVAs.keySet();
		// One bulk call resolves appliance info for all pending VMs.
		Map<ManagedObjectReference, VirtApplianceInfo> vas = UpgradesUtil.getVaAffiliation(vms, vumService);

		for (ManagedObjectReference vm : vms) {
			VirtApplianceInfo vaInfo = vas.get(vm);
			// VMs not found to be appliances keep the VM version and type labels set earlier.
			if (vaInfo != null){
				VmRemediationInfo info = pendingVAs.get(vm);

				// The appliance version string is used both as the raw version and as the shown
				// label.
				info.version =  vaInfo.version;
				info.versionLabel =  vaInfo.version;
				// The type label is built from the appliance vendor and product names.
				info.typeLabel = VumUtil.getLocalizedString("remediation.vappType",
							vaInfo.vendorName, vaInfo.productName);
			}
		}
	}

	private static void setVaUpgradeRelatedProperties(Map<ManagedObjectReference, VmRemediationInfo> pendingVAUpgrades, BaselineInfo vaUpgradeBaselineInfo, UpdateManagerService vumService) {
		// Nothing pending means no call to the service.
		if (pendingVAUpgrades.size() <= 0){
			return ;
		}

		// get the upgrade to vm association
		ManagedObjectReference[] vms = ArrayUtil.toArray(pendingVAUpgrades.keySet(), ManagedObjectReference.class);
		// All available appliance upgrades are fetched once and then searched by key for each VM.
		VAUpgradeInfo[] allVaUpgrades = vumService.getVirtualApplianceManager().getAvailableVAUpgrades();

		// One bulk query returns the updates of the appliance upgrade baseline for every pending
		// VM.
		BaselineManager.BaselineEntityUpdateInfo[] entityUpdateInfos = vumService
				.getBaselineManager().queryUpdatesForEntityBaseline(vms,
						vaUpgradeBaselineInfo.key);

		for (BaselineManager.BaselineEntityUpdateInfo euInfo : entityUpdateInfos) {
			// check the list of applicable updates
			if (euInfo.baselineApplicable && !Utils.isNullOrEmpty(euInfo.update)){
				// extract description data for upgrade
				VmRemediationInfo remediationInfo = pendingVAUpgrades.get(euInfo.entity);

				// Only the first update ID offered for the entity is used.
				int ugradeId = euInfo.update[0];
				VAUpgradeInfo upgradeInfo = findVaUpgradeByKey(allVaUpgrades, ugradeId);

				// The slot is found again through the VA_GENERAL target component, not through the
				// index returned by setVmUpdatesProperties.
				int upgradePos = findVaUpgradePos(remediationInfo.updatesTargetComponents);

				// The baseline ID in that slot is replaced by the upgrade ID, so updates then
				// mixes baseline IDs and one upgrade ID.
				remediationInfo.updates[upgradePos] = ugradeId;
				remediationInfo.updatesLabels[upgradePos] = VumUtil.getLocalizedString("remediation.vappUpdateLabel", upgradeInfo.productName, upgradeInfo.versionString);

				// set eula.
				remediationInfo.eulaStatus = upgradeInfo.eulaStatus;
				// Accepted and not accepted licence states get a link label and a status label;
				// not applicable and any other state leave both unset.
				switch (remediationInfo.eulaStatus){
				case EULA_ACCEPTED:
					remediationInfo.eulaLinkLabel =	VumUtil.getLocalizedString("vaUpgrade.eulaLink.label");
					remediationInfo.eulaStatusLabel =  VumUtil.getLocalizedString("vaUpgrade.eulaLink.accepted");
					break;
				case EULA_NOTACCEPTED:
					remediationInfo.eulaLinkLabel =	VumUtil.getLocalizedString("vaUpgrade.eulaLink.label");
					remediationInfo.eulaStatusLabel =  VumUtil.getLocalizedString("vaUpgrade.eulaLink.notAccepted");
					break;
				case EULA_NOTAPPLICABLE:
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * Returns the first appliance upgrade baseline in the map's iteration order, or null when none
	 * of the chosen baselines is one.
	 */
	private static BaselineInfo findVaUpgradeBaselineInfo(Map<Integer, BaselineInfo> baselinesInfoByKey) {

		BaselineInfo vabinfo = null;
		for(BaselineInfo binfo:  baselinesInfoByKey.values()){
			if (BaselineUtil.isVaUpgradeBaseline(binfo)){
				vabinfo = binfo;
				break;
			}
		}

		return vabinfo;
	}

	/**
	 * Returns the first index whose target component equals the VA_GENERAL name, or -1 for a null
	 * or empty array or no match.
	 */
	private static int findVaUpgradePos(String[] updatesTargetComponents) {

		if (ArrayUtil.isNullOrEmpty(updatesTargetComponents)){
			return -1;
		}

		for (int i = 0; i < updatesTargetComponents.length; i++) {
			if (SoftwareUpdateInfo.TargetComponent.VA_GENERAL.name().equals(updatesTargetComponents[i])){
				return i;
			}
		}

		return -1;
	}

	/**
	 * Linear search by upgrade key; returns null when the array is null, empty or has no match.
	 */
	private static VAUpgradeInfo findVaUpgradeByKey(
			VAUpgradeInfo[] allVaUpgrades, int key) {

		if (ArrayUtil.isNullOrEmpty(allVaUpgrades)){
			return null;
		}

		for (VAUpgradeInfo upgradeInfo : allVaUpgrades) {
			if (upgradeInfo.key == key) {
				return upgradeInfo;
			}
		}


		return null;
	}

	/**
	 * Keeps the patch IDs that have a platform whose family matches the upgrade product's family,
	 * ignoring case, and whose version UpgradesUtil accepts for that product.
	 */
	private static List<Integer> getValidPatchKeysForUpgradeProduct(UpgradeProductManager.UpgradeProduct upgradeProduct, int[] patchIds, UpdateManagerService vumService) {

		ArrayList<Integer> result = new ArrayList<Integer>();
		// A missing product or no patch IDs gives an empty list without any service call.
		if (upgradeProduct == null || Utils.isNullOrEmpty(patchIds)){
			return result;
		}


		UpdateManager updateMgr = vumService.getUpdateManager();
		// All candidate patches are fetched in one call.
		SoftwareUpdate[] updates = updateMgr.getSoftwareUpdate(patchIds);
		if (ArrayUtil.isNullOrEmpty(updates)){
			return result;
		}

		// break up patch ids.
		Map<Integer, SoftwareUpdateInfo> updatesById = new HashMap<Integer, SoftwareUpdateInfo>();
		for (SoftwareUpdate update : updates) {
			// Keyed by the info key so each requested ID can be matched to its patch.
			updatesById.put(update.getInfo().getKey(), update.getInfo());
		}

		// find entity os info and compare with patch info for an update payload.
		for (Integer patchId : Utils.intArrayToIntegerArrayList(patchIds)) {
			// IDs the update manager did not return are skipped.
			SoftwareUpdateInfo patch = updatesById.get(patchId);
			if (patch == null) {
				continue;
			}

			// A patch is added once per matching platform, so the list can hold an ID more than
			// once; the status written for it is the same each time.
			for (PlatformInfo platformInfo : patch.getOs()) {
				if (upgradeProduct.getFamily().equalsIgnoreCase(
						platformInfo.getFamily())
						&& UpgradesUtil.platformVersionMatchesUpgrade(
								platformInfo, upgradeProduct)) {
					result.add(patchId);
				}
			}
		}

		return result;
	}

	/**
	 * Removes from the passed result infos and pending VA maps all VMs for
	 * which the current user does not have the passed privileges.
	 *
	 * @param resultInfos
	 *            the VM remediation infos to filter
	 * @param pendingVAs
	 *            the pending VA infos by VM
	 * @param pendingVAUpgrades
	 *            the pending VA upgrade infos by VM
	 * @param privilegeIds
	 *            the privileges to check
	 * @param queryExecutor
	 * @param queryBuilder
	 * @throws Exception
	 */
	private static void filterOutObjectsByPrivilege(ArrayList<VmRemediationInfo> resultInfos, Map<ManagedObjectReference, VmRemediationInfo> pendingVAs, Map<ManagedObjectReference, VmRemediationInfo> pendingVAUpgrades,
			String[] privilegeIds, QueryExecutor queryExecutor, QuerySpecBuilder queryBuilder) throws Exception {

		// prepare structure for fast extraction of info objects.
		Map<ManagedObjectReference, VmRemediationInfo> infosByEntity = new HashMap<ManagedObjectReference, VmRemediationInfo>();
		// Maps each VM to its info so a query result item can be turned back into the entry to
		// remove.
		for (VmRemediationInfo info : resultInfos) {
			infosByEntity.put(info.vm, info);
		}

		// prepare query to client OM.
		QuerySpec qSpec = queryBuilder
				.buildQuerySpec(infosByEntity.keySet().toArray(),	new String[] { HAS_PRIVILEGES_PROP });

		// The privilege IDs are sent as the parameter of the hasPrivileges property, so the answer
		// is computed per VM for exactly these privileges.
		ParameterSpec param = new ParameterSpec();
		param.propertyName = HAS_PRIVILEGES_PROP;
		param.parameter = privilegeIds;
		// The builder was asked for one property only, so the first property spec is the one that
		// takes the parameter.
		qSpec.resourceSpec.propertySpecs[0].parameters = new ParameterSpec[] { param };

		// get filtered properties.
		ResultSet queryResult = queryExecutor.getData(qSpec);

		// process results and remove infos that user has no privilege for.
		for (ResultItem item : ArrayUtil.toSafe(queryResult.items, ResultItem.class)){
			for (PropertyValue propValue : ArrayUtil.toSafe(item.properties, PropertyValue.class)){
				if (HAS_PRIVILEGES_PROP.equals(propValue.propertyName)){
					// Unboxes the returned value as a boolean.
					boolean hasPrivileges = (boolean) propValue.value;
					// A VM without the privileges is removed from all three collections, so the
					// appliance steps that follow never touch it; VMs with no answer for the
					// property stay.
					if (!hasPrivileges){
						// remove vmInfo
						resultInfos.remove(infosByEntity.get(item.resourceObject));

						// remove va statuses
						pendingVAs.remove(item.resourceObject);

						// remove va upgrades
						pendingVAUpgrades.remove(item.resourceObject);
					}
				}
			}
		}
	}

}
