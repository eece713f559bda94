// Stand-in for the SOAP client runtime SDK type, members the project calls only.
package com.vmware.vim.vmomi.core.types;

import com.vmware.vim.vmomi.core.exception.VmodlAlreadyLoadedException;

import java.util.HashSet;
import java.util.Set;

/**
 * The type packages loaded in this process.
 */
public final class VmodlContext {

   private static final Set<String> LOADED = new HashSet<>();

   private VmodlContext() {
   }

   /**
    * Loads the given type packages; throws VmodlAlreadyLoadedException when one was loaded before.
    */
   public static synchronized void initContext(String[] packageIds) {
      for (String packageId : packageIds) {
         if (!LOADED.add(packageId)) {
            throw new VmodlAlreadyLoadedException(packageId);
         }
      }
   }
}
