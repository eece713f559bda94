/*
 * Result of a patch import: the imported patches, their count preformatted as a string, a session
 * id and a flag for patches already imported.
 */
package com.vmware.vum.model.patches;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vise.core.model.data;

@data
public class ImportedPatchesDetail extends DataObjectImpl {
   private static final long serialVersionUID = 1L;
   public SoftwareUpdateInfoData[] importedPatchesData;
   public String importedPatchesCountStr;
   public String sessionId;
   public boolean containsAlreadyImportedPatches;
}
