/*
 * Describes a baseline to create on the server given by URI. The name, baseline type, target type
 * and fixed flag carry no annotation. The description, release key, search query, update id lists
 * and upgrade selectors are each flagged @optional.
 */
package com.vmware.vum.model.baseline;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.integrity.BaselineAttribute;
import com.vmware.vim.binding.integrity.SoftwareUpdateInfo;
import com.vmware.vim.binding.integrity.UpdateManager;
import com.vmware.vise.core.model.data;
import com.vmware.vise.core.model.optional;
import com.vmware.vum.model.upgrade.va.VaUpgradeSelectorData;

import java.net.URI;

@data
public class CreateBaselineSpec extends DataObjectImpl {
   private static final long serialVersionUID = 1L;
   public URI server;
   public String name;

   @optional
   public String description;

   public BaselineAttribute.BaselineType type;
   public SoftwareUpdateInfo.TargetType targetType;
   /**
    * Primitive, so it reads false when the caller never sets it.
    */
   public boolean fixed;

   @optional
   public String upgradeReleaseKey;

   @optional
   public UpdateManager.SearchSpec query;

   @optional
   public int[] excludeUpdateId;

   @optional
   public int[] updateId;

   @optional
   public VaUpgradeSelectorData[] upgradeSelectors;
}
