/*
 * Holds a file path, a from-URL flag and a vCenter GUID for an import.
 */
package com.vmware.vum.client.dto;

public class ImportFileSpec {
   public String filePath;
   public boolean importFromUrl;
   public String vcServerGuid;
}
