package com.vmware.vum.model.remediation;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.data;

import java.util.Calendar;

/**
 * Class represents data structure that is used to populate information about Host for which
 * staging action can be performed
 */
@data
public class HostStageInfo extends DataObjectImpl {

   /**
    * The three label fields hold display text, either a count or a fixed "No Staged" wording, not
    * numbers. The boxed inCluster stays null until set.
    */
   private static final long serialVersionUID = 1L;

   /** host reference */
   public ManagedObjectReference hostRef;

   /** host name */
   public String hostName;

   /** label information containing host staging patches number or 'No Staged Patches' lable */
   public String stagedPatchesLabel;

   /** label information containing host staging Extensions number or 'No Staged Extensions' lable */
   public String stagedExtensionLabel;

   /** label info containing host Upgrades count or label */
   public String upgradesLabel;

   /** reference to Icon that will be used for providing displayable info */
   public String primaryIconId;

   /** label info containing host version */
   public String hostVersion;

   /** flag showing if host is part of cluster or no */
   public Boolean inCluster;

   /** timestamp containing time of last scan operation */
   public Calendar lastScanTime;

   /** flag showing if LoadEsx is supported on the host */
   public Boolean loadEsxSupported;
}
