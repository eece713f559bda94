package com.vmware.vum.model;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.integrity.BaselineComplianceStatus;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.data;

import java.util.Calendar;

/**
 * Contains compliance data about ManagedEntity.
 */
@data
public class EntityComplianceData extends DataObjectImpl {

   /** Serial version. */
   private static final long serialVersionUID = 1L;

   /** Entity for which this compliance is related. */
   public ManagedObjectReference entity;

   /**
    * Last scan time.
    */
   public Calendar lastScanTime;

   /**
    * Compliance status for the ManagedEntity.
    */
   public BaselineComplianceStatus.Status complianceStatus;

   /** Holds number of missing patches. */
   public int patchesCount;

   /** Holds number of missing upgrades. */
   public int upgradesCount;

   /** Holds number of missing extensions. */
   public int extensionsCount;

   /** Indicates whether a VM will go through Tools upgrade on power cycle. */
   public boolean toolsUpgradeOnPowerCycle;

   /** Entity's name. */
   public String entityName;

   /** Entity's primary icon identifier, used for retrieving the actual icon. */
   public String primaryIconId;
}
