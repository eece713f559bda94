// Stand-in for the integrity server's SOAP port types that the upload server calls (see IntegrityService).
package com.vmware.updatemanager.stubs.integrity;

public class ServiceContent {
	private final ManagedObjectReference _sessionManager = new ManagedObjectReference("SessionManager", "Integrity.SessionManager");
	private final ManagedObjectReference _upgradeProductManager = new ManagedObjectReference("UpgradeProductManager", "Integrity.UpgradeProductManager");

	public ManagedObjectReference getSessionManager() {
		return _sessionManager;
	}

	public ManagedObjectReference getUpgradeProductManager() {
		return _upgradeProductManager;
	}
}
