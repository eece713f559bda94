// Stand-in for the integrity server's SOAP port types that the upload server calls (see IntegrityService).
package com.vmware.updatemanager.stubs.integrity;

public class InvalidLogin extends java.rmi.RemoteException {
	public InvalidLogin(String message) {
		super(message);
	}
}
