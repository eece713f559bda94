/*
 * Builds the root folder URI of a server by appending its GUID to a fixed prefix. The class cannot
 * be instantiated.
 */
package com.vmware.vum.client.service.util;

public final class UriUtil {
   private static final String VC_ROOT_FOLDER_URI_PREFIX = "urn:vmomi:Folder:group-d1:";


	private UriUtil() {
	}

	/**
	 * Adds no separator, because the prefix already ends in a colon; GUID abc gives
	 * urn:vmomi:Folder:group-d1:abc.
	 */
	public static String createRootFolderUri(String serverGuid) {
		return VC_ROOT_FOLDER_URI_PREFIX + serverGuid;
	}
}
