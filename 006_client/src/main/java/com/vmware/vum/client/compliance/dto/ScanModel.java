package com.vmware.vum.client.compliance.dto;

/**
 * Encapsulates the parameters of Scan API.
 */
public class ScanModel {
   /**
    * All flags default to false unless the caller sets them.
    */
   public boolean scanForPatches;    // ESX Patches/Upgrades
   public boolean scanForUpgrades;   // ESX Patches/Upgrades
   public boolean scanForVmTools;    // VM Tools
   public boolean scanForVmHardware; // VM Hardware
}
