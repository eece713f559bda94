/*
 * Holds display data for one baseline. The no-argument constructor leaves every field at its
 * default, and the other copies key, times, flags and spec fields out of a BaselineInfo. Target
 * type, baseline type and target component stay as raw strings here rather than enums. The
 * reference, details, included and description-label fields are set by neither constructor.
 */
package com.vmware.vum.model;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.integrity.BaselineAttribute;
import com.vmware.vim.binding.integrity.BaselineInfo;
import com.vmware.vim.binding.integrity.HostUpgradeBaselineSpec;
import com.vmware.vim.binding.integrity.UpdateBaselineInfo;
import com.vmware.vise.core.model.data;

import java.net.URI;
import java.util.Calendar;

/**
 * Contains data about baselines.
 *
 */
@data
public class BaselineData extends DataObjectImpl {

   /** Serial version */
   private static final long serialVersionUID = 1L;
   public URI reference;

   public String name;

   public String description;

   public String details;

   public Calendar lastUpdated;

   public String contentType;

   public String contentTypeDescription;

   public String targetComponent;

   public String targetComponentDescription;

   public String baselineType;

   public int key;

   public String targetType;

   public String targetTypeDescription;

   public String upgradeReleaseKey;

   public boolean builtin;

   public boolean included;

   public Integer numberOfUpdates;

   public String owner;

   /**
    * Leaves all fields at their defaults: key 0, builtin and included false, and object fields
    * null.
    */
   public BaselineData() {

   }

   public BaselineData(BaselineInfo baselineInfo) {
      this.key = baselineInfo.key;
      this.lastUpdated = baselineInfo.lastUpdateTime;
      this.contentType = baselineInfo.contentType;
      this.builtin = baselineInfo.builtin;

      com.vmware.vim.binding.integrity.BaselineSpec baselineSpec = baselineInfo.spec;
      this.name = baselineSpec.name;
      this.description = baselineSpec.description;
      this.owner = baselineSpec.owner;

      BaselineAttribute attribute = baselineSpec.attribute;
      this.targetType = attribute.targetType;
      this.baselineType = attribute.type;
      this.targetComponent = attribute.targetComponent;

      // Only the instanceof test guards this cast, with no check of the baseline type string. Any
      // other spec leaves upgradeReleaseKey null.
      if (baselineSpec instanceof HostUpgradeBaselineSpec) {
         HostUpgradeBaselineSpec  upgradeSpec =
                                       (HostUpgradeBaselineSpec)baselineSpec;
         this.upgradeReleaseKey = upgradeSpec.upgradeReleaseKey;
      }

      // numberOfUpdates is an Integer, so it stays null for baselines that are not
      // UpdateBaselineInfo, instead of reading as 0.
      if (baselineInfo instanceof UpdateBaselineInfo) {
         this.numberOfUpdates =
                 ((UpdateBaselineInfo) baselineInfo).numberOfUpdates;
      }
   }
}
