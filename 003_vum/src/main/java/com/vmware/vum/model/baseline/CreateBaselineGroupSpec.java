/*
 * Describes a baseline group to create: the server URI, one target type, name and description, and
 * member baseline keys split across three int arrays by kind.
 */
package com.vmware.vum.model.baseline;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.integrity.SoftwareUpdateInfo;
import com.vmware.vise.core.model.data;

import java.net.URI;

@data
public class CreateBaselineGroupSpec extends DataObjectImpl {
   private static final long serialVersionUID = 1L;
   public URI server;
   public SoftwareUpdateInfo.TargetType targetType;
   public String name;
   public String description;

   public int[] upgradeBaselines;

   public int[] patchBaselines;

   public int[] extensionBaselines;
}
