// Stand-in for the inventory server SDK type, members the project calls only.
package com.vmware.vim.binding.vim;

import com.vmware.vim.binding.vmodl.ManagedObject;

/**
 * The extensions registered with the inventory server.
 */
public interface ExtensionManager extends ManagedObject {

   /**
    * Null when no extension has the key.
    */
   Extension findExtension(String key);
}
