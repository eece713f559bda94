package com.vmware.vum.model.upgrade.host;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vise.core.model.data;
import com.vmware.vise.data.common.NameValuePair;

import java.util.Calendar;

/**
 * One upgrade release with its packages, reusing SoftwarePackageData, and the baselines that
 * reference it as name/value pairs.
 */
@data
public class UpgradeReleaseData extends DataObjectImpl {

   /**
    * acceptanceLevel holds a single level name. The listed order runs from most to least
    * augmented, which is not alphabetical, so comparing levels by string order gives wrong
    * results.
    */
   private static final long serialVersionUID = 1L;

   /**
    * Acceptance level range containing 4 different leveles in following order MostAugmented
    * VMwareCertified VMwareAccepted PartnerSupported CommunitySupported LeastAugmented
    */
   public String acceptanceLevel;

   /**
    * Name of upgrade release, as an example value similar to this one
    * 'ESXi650-release-204110-11071608' can be returned.
    */
   public String name;

   /**
    * Vendor of this Upgrade release
    */
   public String vendor;

   /**
    * Key reference of this upgrade release
    */
   public String key;

   /**
    * The product that this named UpgradeRelease provides
    */
   public String product;

   /**
    * Version of core image provided by this UpgradeRelease.
    */
   public String version;

   /**
    * Build of the image provided by this UpgradeRelease
    */
   public String build;

   /**
    * Timestamp defining container creation date
    */
   public Calendar creationDate;

   /**
    * Baselines this upgrade release is attached to
    */
   public NameValuePair[] attachedBaselines;

   /**
    * List of SoftwarePackage Objects
    */
   public SoftwarePackageData[] softwarePackages;
}
