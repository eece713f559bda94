// Stand-in for the web client host SDK type, members the project calls only.
package com.vmware.vise.vim.commons;

import com.vmware.vim.binding.vmodl.MethodFault;

/**
 * Fault and name helpers.
 */
public class MixedUtil {
   /**
    * The exception itself when it is a fault, otherwise a fault carrying its message and cause.
    */
   public static MethodFault getMethodFault(Exception e) {
      if (e instanceof MethodFault) {
         return (MethodFault) e;
      }
      MethodFault fault = new MethodFault();
      fault.setMessage(e.getMessage());
      fault.initCause(e);
      return fault;
   }

   /**
    * Undoes the escaping of '%', '/' and backslash in inventory entity names ("%25", "%2f", "%5c").
    */
   public static String unescapeVimEntityNameSpecialChars(String name) {
      if (name == null) {
         return null;
      }
      return name.replace("%2f", "/").replace("%2F", "/").replace("%5c", "\\")
            .replace("%5C", "\\").replace("%25", "%");
   }
}
