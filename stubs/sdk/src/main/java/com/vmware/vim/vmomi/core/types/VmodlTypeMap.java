// Stand-in for the SOAP client runtime SDK type, members the project calls only.
package com.vmware.vim.vmomi.core.types;

/**
 * Finds the server API type of a binding class.
 */
public interface VmodlTypeMap {

   VmodlType getVmodlType(Class<?> type);

   class Factory {

      /**
       * A map whose type names are the simple names of the binding classes.
       */
      public static VmodlTypeMap getTypeMap() {
         return type -> type::getSimpleName;
      }
   }
}
