/*
 * Holds per-baseline data shown for remediation. It has no constructor, so callers fill each
 * field.
 */
package com.vmware.vum.model;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vise.core.model.data;

import java.util.Calendar;

/**
 * Contains remediation data about corresponding baseline.
 */
@data
public class RemediationBaselineData extends DataObjectImpl {

   /** Serial version. */
   private static final long serialVersionUID = 1L;

   public int key;

   public String name;

   public String description;

   public String baselineType;

   /**
    * A Boolean wrapper, so it can stay null when unset, while the primitive key defaults to 0.
    */
   public Boolean isDynamic;

   public String targetType;

   public String targetComponent;

   public String targetComponentDescription;

   public String contentTypeDescription;

   public Calendar lastUpdated;

   public String hostUpgradeVersion;
}
