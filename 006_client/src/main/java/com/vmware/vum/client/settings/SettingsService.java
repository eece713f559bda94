/*
 * Contract for reading and writing update manager settings: host remediation, scheduled patch
 * downloads and recall notifications, network, IP, proxy and VM rollback snapshot settings, plus
 * capability and supported version lookups. Most methods are keyed by node id, while a few take a
 * managed entity URI, object id, object reference or server GUID instead. Setters return an
 * OperationResult. The settings calls and the version lookup declare UpdateManagerException, while
 * isUpdateSupported and the two capability lookups declare no checked exception.
 */
package com.vmware.vum.client.settings;

import com.vmware.vum.client.OperationResult;
import com.vmware.vum.client.VumCapability;
import com.vmware.vum.client.exceptions.UpdateManagerException;
import com.vmware.vum.client.settings.dto.IpSettingsModel;
import com.vmware.vum.client.settings.dto.NetworkSettingsModel;
import com.vmware.vum.client.settings.dto.NetworkSettingsSpec;
import com.vmware.vum.client.settings.dto.ProxySettingsConnectionResultModel;
import com.vmware.vum.client.settings.dto.ProxySettingsModel;
import com.vmware.vum.client.settings.dto.ProxySettingsSpec;
import com.vmware.vum.client.settings.dto.RemediationSettingsModel;
import com.vmware.vum.client.settings.dto.RemediationSettingsSpec;
import com.vmware.vum.client.settings.dto.ScheduledTaskSettingsSpec;
import com.vmware.vum.client.settings.dto.VmRemediationRollbackSettingsModel;
import com.vmware.vum.client.settings.dto.VmRemediationRollbackSettingsSpec;

import java.util.List;

public interface SettingsService {

	RemediationSettingsModel getRemediationSettings(String managedEntityUri) throws UpdateManagerException;
    /**
     * Returns the same model type as the URI-based getter but is keyed by node id.
     */
    RemediationSettingsModel getRemediationSettingsByNodeId(String nodeId) throws UpdateManagerException;

	/**
	 * Takes a spec that extends the read model, so a fetched model's fields can be copied straight
	 * into it.
	 */
	OperationResult updateHostRemediationSettings(String nodeId, RemediationSettingsSpec spec) throws UpdateManagerException;

	/**
	 * Patch downloads and recall notifications share ScheduledTaskSettingsSpec for both reading
	 * and writing, so one schedule form fits both tasks.
	 */
	ScheduledTaskSettingsSpec getPatchDownloadsSettings(String nodeId) throws UpdateManagerException;
	OperationResult setPatchDownloadsSettings(String nodeId, ScheduledTaskSettingsSpec spec) throws UpdateManagerException;

	ScheduledTaskSettingsSpec getRecallNotificationsSettings(String nodeId) throws UpdateManagerException;
	OperationResult setRecallNotificationsSettings(String nodeId, ScheduledTaskSettingsSpec spec) throws UpdateManagerException;

	/**
	 * The read model has ports and a web IP, but the matching spec accepts only the web IP.
	 */
	NetworkSettingsModel getNetworkSettings(String nodeId) throws UpdateManagerException;
	OperationResult setNetworkSettings(String nodeId, NetworkSettingsSpec spec) throws UpdateManagerException;

	/**
	 * Read only; there is no setter for IP settings.
	 */
	IpSettingsModel getIpSettings(String nodeId) throws UpdateManagerException;

	ProxySettingsModel getProxySettings(String nodeId) throws UpdateManagerException;

	/**
	 * Takes the same spec type as setProxySettings and answers with lists of reachable and
	 * unreachable URLs.
	 */
	ProxySettingsConnectionResultModel validateProxySettings(String nodeId, ProxySettingsSpec spec) throws UpdateManagerException;
	OperationResult setProxySettings(String nodeId, ProxySettingsSpec spec) throws UpdateManagerException;

	/**
	 * Keyed by object id, while the variant below is keyed by node id; only the object id form has
	 * a setter.
	 */
	VmRemediationRollbackSettingsModel getVmRemediationRollbackSettings(String objectId) throws UpdateManagerException;
	VmRemediationRollbackSettingsModel getVmRemediationRollbackSettingsByNodeId(String nodeId) throws UpdateManagerException;

	OperationResult setVmRemediationRollbackSettings(String objectId, VmRemediationRollbackSettingsSpec spec) throws UpdateManagerException;

	/**
	 * Takes an object reference and declares no checked exception, unlike the settings calls.
	 */
	boolean isUpdateSupported(String objectReference);
	/**
	 * Retrieve the VUM capability by the given object id.
	 * 
	 * @return the VUM capability for the given object
	 */
    VumCapability getUpdateManagerCapabilityByContextObject(String objectReference);

    /**
     * Lookup by server GUID, for callers that have no context object reference.
     */
    VumCapability getUpdateManagerCapabilityByServerGuid(String serverGuid);

    /**
     * Versions come back as plain strings for the given node.
     */
    List<String> getSupportedEsxiVersions(String nodeId) throws UpdateManagerException;
}
