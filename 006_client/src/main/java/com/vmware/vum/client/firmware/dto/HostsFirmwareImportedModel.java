package com.vmware.vum.client.firmware.dto;

import java.util.Map;

/**
 * Model that will contain the firmware imported state per host.
 */
public class HostsFirmwareImportedModel {
   /**
    * Host identifier to imported flag. A host missing from the map has no known state.
    */
   public Map<String, Boolean> hostToImported;
}
