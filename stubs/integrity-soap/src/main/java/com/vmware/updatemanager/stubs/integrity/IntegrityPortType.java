// Stand-in for the integrity server's SOAP port types that the upload server calls (see IntegrityService).
package com.vmware.updatemanager.stubs.integrity;

import java.rmi.RemoteException;

public interface IntegrityPortType {
	ServiceContent retrieveServiceContent(ManagedObjectReference vcIntegrity) throws RuntimeFault, RemoteException;

	void login(ManagedObjectReference sessionManager, String userName, String sessionId) throws InvalidLogin, RuntimeFault, RemoteException;

	UpgradeProductManagerUpgradeProduct importProduct(ManagedObjectReference upgradeProductManager, String productType, String filePath)
			throws AlreadyExists, HostUpgradeNotEnoughSpace, HostUpgradeInvalidPackage, HostUpgradeChecksumFailure,
			HostUpgradeUnsupported, HostUpgradeUnsupportedRelease, HostUpgradeUnableToPersistPackage, RuntimeFault, NotFound,
			RemoteException;
}
