// Stand-in for the integrity server's SOAP port types that the upload server calls (see IntegrityService).
package com.vmware.updatemanager.stubs.integrity;

public class UpgradeProductManagerUpgradeProduct {
	private final String _key;

	public UpgradeProductManagerUpgradeProduct(String key) {
		_key = key;
	}

	public String getKey() {
		return _key;
	}
}
