package com.vmware.vum.model.remediation;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.integrity.EulaManager;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.data;

import java.util.Calendar;

/**
 * Class representing the data set that contains information related to VM remediation. Information
 * is used to populate different context sections.
 */
@data
public class VmRemediationInfo extends DataObjectImpl {

   /**
    * Several values come as a raw field paired with display text: eulaStatus with eulaStatusLabel,
    * version with versionLabel, and updates with updatesLabels. Setting one side leaves its
    * partner unchanged, so the displayed text can disagree with the value.
    */
   private static final long serialVersionUID = 1L;

   /** Virtual machine reference */
   public ManagedObjectReference vm;

   /** Name of VM */
   public String name;

   /** Identifier of primary icon that can be used to display */
   public String primaryIconId;

   /** Label representing type of VM 'label.vmType.virtualMachine' or 'label.vmType.Template' */
   public String typeLabel;

   /** Label containing version and compatibility of vm */
   public String version;

   /** String containing version label for particular VM */
   public String versionLabel;

   /**
    * Integer array containing bugIds of updates, that VM may be remediated to
    */
   public int[] updates;

   /**
    * String array containing display-able names of updates, such as 'Patch 75 - host-
    * esxi-6.5.0-20181104001' , 'Patch 15 - Tools-Light-11.0.13.15981057'
    */
   public String[] updatesLabels;

   /**
    * String array containing update target components, such as VM hardware only, VM Tools only,
    * VMware Tools lifecycle, Virtual hardware and VMware Tools
    */
   public String[] updatesTargetComponents;

   /** Type of accepted Eula */
   public EulaManager.EulaStatus eulaStatus;

   /** Flag showing eulaStatus, possible values are Accepted / Declined / Not Accepted */
   public String eulaStatusLabel;

   /** label link for viewing eula status dialog */
   public String eulaLinkLabel;

   /** timestamp containing time of last scan operation */
   public Calendar lastScanTime;
}
