/*
 * Query input for patches when building a new baseline, with every field flagged @optional.
 */
package com.vmware.vum.model.patches;

import com.vmware.vim.binding.integrity.UpdateManager;
import com.vmware.vise.core.model.data;
import com.vmware.vise.core.model.optional;

@data
public class PatchesForNewBaselineQueryParameter {
   @optional
   public UpdateManager.SearchSpec searchSec;
   @optional
   public boolean complementOfSpec;
   @optional
   public String bundleType;
}
