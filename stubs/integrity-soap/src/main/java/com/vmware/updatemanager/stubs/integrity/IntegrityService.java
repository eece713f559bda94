// Stand-in for the integrity server's SOAP service that the upload server calls: a plain in-memory
// integrity server in the same JVM. It takes a login by user name and session id, and keeps the
// products imported from uploaded files, known by their content's SHA-1.
package com.vmware.updatemanager.stubs.integrity;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.rmi.RemoteException;
import java.security.MessageDigest;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class IntegrityService {

	private static final Map<String, String> _productsByChecksum = new ConcurrentHashMap<String, String>();

	public IntegrityPortType getIntegrityPort() {
		return new Port();
	}

	private static class Port implements IntegrityPortType {
		private volatile boolean _loggedIn;

		/**
		 * Only the reference type is checked and its value is ignored; the real port sends the
		 * whole reference to the server over SOAP.
		 */
		public ServiceContent retrieveServiceContent(ManagedObjectReference vcIntegrity) throws RuntimeFault {
			if (!"VcIntegrity".equals(vcIntegrity.getType())) {
				throw new RuntimeFault("Not a VcIntegrity reference: " + vcIntegrity.getType());
			}
			return new ServiceContent();
		}

		/**
		 * Any non-blank user name and session id pass; nothing is checked against a server.
		 */
		public void login(ManagedObjectReference sessionManager, String userName, String sessionId) throws InvalidLogin {
			if (userName == null || userName.trim().isEmpty() || sessionId == null || sessionId.trim().isEmpty()) {
				throw new InvalidLogin("User name and session id are required");
			}
			_loggedIn = true;
		}

		public UpgradeProductManagerUpgradeProduct importProduct(ManagedObjectReference upgradeProductManager,
				String productType, String filePath) throws RemoteException {
			if (!_loggedIn) {
				throw new RuntimeFault("Not authenticated");
			}
			File file = new File(filePath);
			if (!file.isFile()) {
				throw new NotFound(filePath);
			}
			String name = file.getName().toLowerCase();
			if (!"Host".equals(productType) || !(name.endsWith(".zip") || name.endsWith(".iso"))) {
				throw new HostUpgradeUnsupported(productType + " " + name);
			}
			String checksum = sha1(file);
			synchronized (_productsByChecksum) {
				if (_productsByChecksum.containsKey(checksum)) {
					throw new AlreadyExists(_productsByChecksum.get(checksum));
				}
				String key = productType + "-" + checksum.substring(0, 12);
				_productsByChecksum.put(checksum, key);
				return new UpgradeProductManagerUpgradeProduct(key);
			}
		}

		private static String sha1(File file) throws RuntimeFault {
			try (InputStream in = new FileInputStream(file)) {
				MessageDigest digest = MessageDigest.getInstance("SHA-1");
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) > 0;) {
					digest.update(buffer, 0, n);
				}
				StringBuilder hex = new StringBuilder();
				for (byte b : digest.digest()) {
					hex.append(String.format("%02x", b));
				}
				return hex.toString();
			} catch (Exception ex) {
				throw new RuntimeFault("Cannot read " + file + ": " + ex);
			}
		}
	}
}
