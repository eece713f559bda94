// Stand-in for the server SDK base type, members the project calls only.
package com.vmware.vim.binding.vmodl;

/**
 * A message key with its arguments and its text.
 */
public class LocalizableMessage {
   public String key;
   public KeyAnyValue[] arg;
   public String message;

   public String getKey() {
      return key;
   }

   public KeyAnyValue[] getArg() {
      return arg;
   }

   public String getMessage() {
      return message;
   }
}
