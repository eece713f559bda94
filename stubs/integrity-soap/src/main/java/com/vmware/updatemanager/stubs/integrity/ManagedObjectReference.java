// Stand-in for the integrity server's SOAP port types that the upload server calls (see IntegrityService).
package com.vmware.updatemanager.stubs.integrity;

public class ManagedObjectReference {
	private final String _type;
	private final String _value;

	public ManagedObjectReference(String type, String value) {
		_type = type;
		_value = value;
	}

	public String getType() {
		return _type;
	}

	public String get_value() {
		return _value;
	}
}
